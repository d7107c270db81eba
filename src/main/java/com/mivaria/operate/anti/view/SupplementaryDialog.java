/*
 * Dialog that renders a SupplementaryDialogEntity's title, content and tips into three
 * AlignTextViews. Anchor taps in any of them go to ALabelSupport with the owner activity. Touching
 * outside does not close it, and dismissal is delayed by the inherited base.
 */
package com.mivaria.operate.anti.view;

import android.app.Activity;

import com.mivaria.operate.anti.entity.SupplementaryDialogEntity;
import com.mivaria.operate.component.ALabelSupport;
import com.mivaria.operate.component.AlignTextView;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;

public class SupplementaryDialog extends DelayedCloseDialog implements AlListener<String> {

    public final SupplementaryDialogEntity entity;

    public SupplementaryDialog(Activity activity, SupplementaryDialogEntity entity, AbsDialog.Builder builder) {
        super(activity, builder);
        this.entity = entity;

        setCanceledOnTouchOutside(false);
        setOwnerActivity(activity);
    }

    @Override
    public void setupMessage() {
        // Overrides the base class's empty setupMessage, so the views are filled here. Each view
        // gets its own pair of setContent sizes: 4.5/16 for the title, 4/14 for the content and
        // 3/12 for the tip.
        AlignTextView atvTitle = findViewById(Res.id("thee_ope_guest_id_atv_title"));
        AlignTextView atvContent = findViewById(Res.id("thee_ope_guest_id_atv_destroy"));
        AlignTextView atvTip = findViewById(Res.id("thee_ope_guest_id_atv_tip"));

        atvTitle.setContent(entity.getTitle(), Res.color("thee_ope_color_333333"), 4.5f, 16);
        atvContent.setContent(entity.getContent(), Res.color("thee_ope_color_ffa92d"), 4f, 14);
        atvTip.setContent(entity.getTips(), Res.color("thee_ope_color_bbbbbb"), 3f, 12);

        atvTitle.setOnALabelClick(this);
        atvContent.setOnALabelClick(this);
        atvTip.setOnALabelClick(this);
    }

    @Override
    public void onFinished(AlResult<String> result) {
        ALabelSupport.handleUrlClick(getOwnerActivity(), result.data());
    }

}
