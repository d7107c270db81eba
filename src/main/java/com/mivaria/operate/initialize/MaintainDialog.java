/*
 * Shows the server-configured maintenance notice. setupMessage fills the title, the optional close
 * button and rich content from the current config model, and stores the notice title and
 * closability in EventId attributes; show() then reports an exposure event. Link taps in the
 * content arrive through onFinished, which ignores taps within one second of the last accepted one
 * and opens the tapped URL from the owner activity.
 */
package com.mivaria.operate.initialize;

import android.app.Activity;
import android.view.View;

import com.mivaria.operate.component.ALabelSupport;
import com.mivaria.operate.component.AlignTextView;
import com.mivaria.operate.provider.ConfigModel;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;

public class MaintainDialog extends AbsDialog implements AlListener<String> {

    public MaintainDialog(Activity activity) {
        super(activity, new Builder()
                .theme(Res.style("thee.Operate.Theme.Dialog.Content.Translucent"))
                .layout(Res.layout("thee_ope_maintain_dialog"))
                .width(Res.dimen("thee_dialog_width_large")));
        // The owner activity is what onFinished later passes to the URL handler.
        setOwnerActivity(activity);
    }

    public long lastClickTime;

    /**
     * For example, an accepted tap at 5000 ms sets lastClickTime. A tap at 5600 ms is rejected
     * (600 < 1000) and leaves the mark unchanged, while a tap at 6100 ms passes. Because the mark
     * starts at 0, the first tap always passes.
     */
    private boolean isRepeatClick() {
        long time = System.currentTimeMillis();

        if (time - lastClickTime < 1000) {
            return true;
        } else {
            lastClickTime = time;
            return false;
        }
    }

    @Override
    public void setupContent() {

    }

    @Override
    public void setupMessage() {
        setTitle(getMaintain().title);
        // When the notice is not closable, the back key cannot dismiss it and no close icon is
        // shown.
        setCancelable(getMaintain().closable);

        if (getMaintain().closable) {
            setViewVisible(Res.id("thee_ope_id_iv_maintain_close"), true);
            setClickListener(Res.id("thee_ope_id_iv_maintain_close"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        AlignTextView tvContent = findViewById(Res.id("thee_ope_id_tv_maintain_dialog_content"));
        tvContent.setContent(getMaintain().content, Res.color("thee_ope_color_ffffff"),
                5.0f, 14);
        tvContent.setAlpha(0.8f);
        tvContent.setOnALabelClick(this);

        EventId.EventAttribute.weihuItemName = getMaintain().title;
        final int stringId = getMaintain().closable ?
                Res.string("thee_ope_event_id_maintain_pop_show_close") :
                Res.string("thee_ope_event_id_maintain_pop_not_show_close");
        EventId.EventAttribute.weihuItemType = Res.getString(stringId);
    }

    /**
     * Read from the provider on every call rather than cached, so it needs a loaded config model.
     */
    public final ConfigModel.Maintain getMaintain() {
        return OperateProvider.getInstance().getConfigModel().maintain;
    }

    @Override
    public void onFinished(AlResult<String> result) {
        if (isRepeatClick()) return;

        ALabelSupport.handleUrlClick(getOwnerActivity(), result.data());
    }

    public void show() {
        super.show();

        // Exposure is reported only after the base show() call returns.
        EventReport.reportWeihuExposure();
    }
}
