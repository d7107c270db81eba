/*
 * Builds a banner notification from a BubbleEntity by inflating the bubble layout and rendering
 * the entity text, plus an optional inline link, into an AlignTextView. It then starts a countdown
 * and shows the banner at a computed horizontal offset. Label taps in the text reach the caller
 * through the clicker listener. If the inflated layout has no content view, the banner still has
 * its content view set, but it is returned without text, countdown or show.
 */
package com.mivaria.operate.anti.view;

import android.app.Activity;
import android.view.View;

import com.mivaria.operate.anti.entity.BubbleEntity;
import com.mivaria.operate.anti.entity.LinkEntity;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.component.AlignTextView;
import com.mivaria.operate.component.BannerNotification;
import com.mivaria.operate.component.VirtualKey;
import com.mivaria.operate.component.notch.NotchScreenCompat;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlText;
import com.mivaria.operate.support.Res;

public class Bubble {

    public static BannerNotification createBubbleNotification(Activity activity, BubbleEntity entity, AlListener<String> clicker) {
        BannerNotification banner = BannerNotification.create();
        View root = AlContext.inflate(Res.layout("thee_ope_anti_banner_bubble"));
        banner.setContentView(root);

        AlignTextView atvContent = root.findViewById(Res.id("thee_ope_anti_banner_id_atv_content"));
        if (atvContent != null) {
            atvContent.setOnALabelClick(clicker);
            LinkEntity link = entity.getLink();
            String content = entity.getContent();
            // Appends an anchor only when both url and name pass AlText.nonEmpty. Its href is the
            // url behind a customonclick: prefix, and two spaces separate it from the content.
            if (AlText.nonEmpty(link.getUrl(), link.getName())) {
                content += "  <a href='customonclick:" + link.getUrl() + "' style='color:#ffa92d'>" + link.getName() + "</a>";
            }
            atvContent.setContent(content, Res.color("thee_ope_color_ffffff"), 2.5F, 13);

            long finalTime = entity.getFinalTime();
            // getFinalTime is multiplied by 1000 before it reaches the countdown, so 5 becomes
            // 5000.
            banner.setNegativeCountdown(entity.getFinalText(), finalTime * 1000);

            // Offset by the navigation bar unless in portrait without a notch
            banner.setWidth(activity.getResources().getDimensionPixelOffset(Res.dimen("thee_ope_banner_width")))
                    .setPositionX(TheeOperate.getOptions().isPortrait() && NotchScreenCompat.getNotchWidth() == 0 ? 0 : VirtualKey.resolveNavBarHeight(false, activity))
                    .show(true);
        }
        return banner;
    }

}
