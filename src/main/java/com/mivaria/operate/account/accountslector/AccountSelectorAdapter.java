/*
 * Binds one account row of a selector dialog from an AccountEntity. The constructor looks up every
 * child view, fills them from the entity, schedules a text-width pass, wires the default-account
 * toggle and fills up to three played roles. All these steps share the view fields, so bindViews
 * must run first. The expanded flag lives on the entity: a click on the expand row flips it and
 * switches between expandRoles and collapseRoles, and each of those also resizes the role texts.
 * Subclasses only supply the string resource used for the last-entered label.
 */
package com.mivaria.operate.account.accountslector;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivaria.operate.account.dialog.LoginPresenter;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;

import java.util.List;

import org.json.JSONObject;

/**
 * Abstract only for getLastEnterText. The dialogs create instances as anonymous subclasses, and
 * each instance does all its work inside the constructor.
 */
abstract class AccountSelectorAdapter {

    /**
     * These view fields are filled by bindViews and stay null until it runs.
     */
    public RelativeLayout itemContainer;
    public LinearLayout defaultLayout;
    public ImageView    defaultIcon;
    public CheckBox     defaultCheckBox;
    public TextView     newIconText;
    public TextView     aliasText;
    public TextView     labelText;
    public ImageView    enterIcon;
    public LinearLayout serveLayout;// 扮演角色主容器，用来控制显隐
    public TextView     serveFirstText;
    public TextView     nickFirstText;
    /**
     * The second and third role rows are visible only while the row is expanded.
     */
    public LinearLayout secondLayout;
    public TextView     serveSecondText;
    public TextView     nickSecondText;
    public LinearLayout thirdLayout;
    public TextView     serveThirdText;
    public TextView     nickThirdText;
    /**
     * Shown only when the row is expanded and has more than three roles, because only three text
     * rows exist.
     */
    public TextView     serveMoreText;
    public LinearLayout serveExpandLayout;
    public TextView     serveExpandText;
    public ImageView    expandIcon;

    /**
     * The order of these calls matters. bindViews fills the fields that every later step uses.
     * adjustTextWidths(false) only posts work to run after layout. bindRoles may post a second
     * width pass through expandRoles, and that pass runs after the first.
     */
    public AccountSelectorAdapter(LinearLayout parent, View itemView, String type, AccountsModel.AccountEntity entity) {
        // 绑定控件
        bindViews(itemView);
        // 绑定账号数据
        bindEntity(entity);
        // 初始化文本宽度
        adjustTextWidths(false);
        // 设置默认账号 Checked
        bindDefaultClick(parent, type, entity);
        // 绑定用户扮演的角色
        bindRoles(entity);
    }

    /**
     * 绑定账号实体类型
     *
     * @param entity 账号实体
     */
    public final void bindEntity(AccountsModel.AccountEntity entity) {
        // 是否禁用状态
        itemContainer.setBackgroundResource(entity.isEnabled() ? Res.drawable("thee_ope_account_selector_item_bg")
                : Res.drawable("thee_ope_account_selector_item_bg_disable"));
        // 是否是新账号
        newIconText.setVisibility(entity.isChecked() ? View.VISIBLE : View.GONE);
        // 账号别名
        aliasText.setText(entity.getAlias());
        // 标签显示
        String label;
        // Label rules: an enabled account that was entered last shows the subclass text, and any
        // other enabled account shows nothing. An empty label is INVISIBLE, so it keeps its space.
        // A disabled account shows the format string filled with the entity's own label.
        if (entity.isEnabled()) {
            // 上次进入游戏
            if (entity.isLastEntered()) label = Res.getString(getLastEnterText());
            // 未进入过游戏
            else label = "";
        } else {
            // 封号理由
            label = Res.getString(Res.string("thee_ope_account_selector_item_disable_format"), entity.getLabel());
        }
        // 是否显示标签
        labelText.setVisibility(TextUtils.isEmpty(label) ? View.INVISIBLE : View.VISIBLE);
        // 设置标签文本内容
        labelText.setText(label);
        // 账号别名颜色
        aliasText.setTextColor(Color.parseColor(entity.isEnabled() ? "#202020" : "#42000000"));
        // 标签文本颜色
        labelText.setTextColor(Color.parseColor(entity.isEnabled() ? "#FF4F5B" : "#42000000"));
        // 标签背景颜色
        labelText.setBackgroundResource(entity.isEnabled() ? Res.drawable("thee_ope_account_shape_icon") : android.R.color.transparent);
        // 进入游戏
        enterIcon.setImageResource(
            entity.isEnabled() ? Res.drawable("thee_ope_account_selector_ic_enter_game_enable") : Res.drawable("thee_ope_account_selector_ic_enter_game_disable"));
        // 显示动画
        if (label.equals(Res.getString(Res.string("thee_ope_account_selector_item_last_enter")))) startIconAnimation(enterIcon);
        else clearIconAnimation(enterIcon);
        // 绑定默认账号
        if (OperateProvider.getInstance().getConfigModel().accountSelectorConfig.showDefaultAccount) {
            // 是否显示默认账号
            defaultLayout.setVisibility(entity.isEnabled() ? View.VISIBLE : View.GONE);
            // The default toggle and its icon follow the enabled state only when
            // showDefaultAccount is on. Disabled accounts therefore get no toggle.
            defaultIcon.setVisibility(entity.isEnabled() ? View.VISIBLE : View.GONE);
        } else {
            // With showDefaultAccount off, both views stay hidden whatever state the entity is in.
            defaultLayout.setVisibility(View.GONE);
            defaultIcon.setVisibility(View.GONE);
        }
        // 设置默认账号
        defaultCheckBox.setChecked(entity.isDefault());
        // 文本颜色
        serveFirstText.setTextColor(Color.parseColor(entity.isEnabled() ? "#999999" : "#42000000"));
        // Role texts get the same grey as the alias and label when the account is disabled.
        serveSecondText.setTextColor(Color.parseColor(entity.isEnabled() ? "#999999" : "#42000000"));
        serveThirdText.setTextColor(Color.parseColor(entity.isEnabled() ? "#999999" : "#42000000"));
        // 昵称文本
        nickFirstText.setTextColor(Color.parseColor(entity.isEnabled() ? "#999999" : "#42000000"));
        nickSecondText.setTextColor(Color.parseColor(entity.isEnabled() ? "#999999" : "#42000000"));
        nickThirdText.setTextColor(Color.parseColor(entity.isEnabled() ? "#999999" : "#42000000"));
        // 展开收起文本
        serveExpandText.setTextColor(Color.parseColor(entity.isEnabled() ? "#999999" : "#42000000"));
    }

    /**
     * Returns a string resource id, which bindEntity resolves through Res.getString. The two
     * dialogs return different ids.
     */
    public abstract int getLastEnterText();

    /**
     * 重置文本为默认宽度
     */
    public final void resetTextWidths() {
        // 服务器
        setTextWidth(serveFirstText, ViewGroup.LayoutParams.WRAP_CONTENT);
        // WRAP_CONTENT undoes the fixed widths that adjustTextWidths sets, so collapsed rows size
        // to their text again.
        setTextWidth(nickFirstText, ViewGroup.LayoutParams.WRAP_CONTENT);
        setTextWidth(serveSecondText, ViewGroup.LayoutParams.WRAP_CONTENT);
        setTextWidth(nickSecondText, ViewGroup.LayoutParams.WRAP_CONTENT);
        setTextWidth(serveThirdText, ViewGroup.LayoutParams.WRAP_CONTENT);
        setTextWidth(nickThirdText, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * 设置文本宽度
     *
     * @param textView    文本
     * @param widthParams 宽度
     */
    public final void setTextWidth(TextView textView, int widthParams) {
        // Assumes the view already has layout params, as views inflated inside a parent do.
        // Calling setLayoutParams again makes the new width apply on the next layout.
        ViewGroup.LayoutParams params = textView.getLayoutParams();
        params.width = widthParams;
        textView.setLayoutParams(params);
    }

    /**
     * @param imageView 绑定控件
     */
    public final void startIconAnimation(ImageView imageView) {
        // Runs an endless pulse. animationSet scales the icon up over 600ms, and its end starts
        // fadeOutAnimationSet for another 600ms. That second end posts a restart 2600ms later, so
        // one cycle takes 600 + 600 + 2600 = 3800ms.
        AnimationSet animationSet = new AnimationSet(true);
        AnimationSet fadeOutAnimationSet = new AnimationSet(true);
        // 放大动画
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(600);
        animationSet.addAnimation(scaleAnimation);
        // 缩小动画
        ScaleAnimation fadeAnimation = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        fadeAnimation.setDuration(600);
        fadeOutAnimationSet.addAnimation(fadeAnimation);
        fadeAnimation.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Restarts the first set after the 2600ms pause, which closes the loop.
                imageView.postDelayed(() -> imageView.startAnimation(animationSet), 2600);
            }
        });
        imageView.startAnimation(animationSet);
        // This listener is attached after startAnimation is called. The animation only begins on
        // the next draw, so the end callback still arrives.
        scaleAnimation.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                imageView.startAnimation(fadeOutAnimationSet);
            }
        });
    }

    /**
     * 清除所有动画
     *
     * @param imageView 绑定图标
     */
    public final void clearIconAnimation(ImageView imageView) {
        imageView.clearAnimation();
    }

    /**
     * 绑定Item
     *
     * @param itemView 根布局
     */
    public final void bindViews(View itemView) {
        // Each id is resolved by name through Res, and each lookup assumes the item layout
        // contains that id.
        itemContainer = itemView.findViewById(Res.id("thee_ope_account_selector_item_rl_container"));
        defaultLayout = itemView.findViewById(Res.id("thee_ope_account_selector_item_ll_default"));
        defaultIcon = itemView.findViewById(Res.id("thee_ope_account_selector_item_ll_default_iv"));
        defaultCheckBox = itemView.findViewById(Res.id("thee_ope_account_selector_item_cb_default"));

        newIconText = itemView.findViewById(Res.id("thee_ope_account_selector_item_tv_new_icon"));
        aliasText = itemView.findViewById(Res.id("thee_ope_account_selector_item_tv_alias"));
        labelText = itemView.findViewById(Res.id("thee_ope_account_selector_item_tv_label"));
        enterIcon = itemView.findViewById(Res.id("thee_ope_account_selector_item_iv_enter"));

        serveLayout = itemView.findViewById(Res.id("thee_ope_account_selector_item_ll_serve"));
        serveFirstText = itemView.findViewById(Res.id("thee_ope_account_selector_item_tv_serve_first"));
        nickFirstText = itemView.findViewById(Res.id("thee_ope_account_selector_item_tv_nick_first"));

        secondLayout = itemView.findViewById(Res.id("thee_ope_account_selector_item_ll_second"));
        serveSecondText = itemView.findViewById(Res.id("thee_ope_account_selector_item_tv_serve_second"));
        nickSecondText = itemView.findViewById(Res.id("thee_ope_account_selector_item_tv_nick_second"));

        thirdLayout = itemView.findViewById(Res.id("thee_ope_account_selector_item_ll_third"));
        serveThirdText = itemView.findViewById(Res.id("thee_ope_account_selector_item_tv_serve_third"));
        nickThirdText = itemView.findViewById(Res.id("thee_ope_account_selector_item_tv_nick_third"));
        serveMoreText = itemView.findViewById(Res.id("thee_ope_account_selector_item_tv_serve_more"));
        serveExpandLayout = itemView.findViewById(Res.id("thee_ope_account_selector_item_ll_serve_expand"));
        serveExpandText = itemView.findViewById(Res.id("thee_ope_account_selector_item_tv_serve_expand"));
        expandIcon = itemView.findViewById(Res.id("thee_ope_account_selector_item_iv_serve_expand"));
    }

    /**
     * 绑定默认账号
     *
     * @param parent 父容器
     * @param type   账号类型
     * @param entity 账号实体对象
     */
    public final void bindDefaultClick(LinearLayout parent, String type, AccountsModel.AccountEntity entity) {
        // 设置默认账号点击
        defaultLayout.setOnClickListener(new OnPreventMultipleClickListener() {
            // The checkbox state is read before the request and treated as the state to flip. On
            // code 0, a toast says whether the default was set or cancelled, every row's checkbox
            // in parent is cleared, and this box becomes the opposite of the old state. For
            // example, old true means all boxes are cleared and this one stays false. On any other
            // code, the server message is shown and the box is set back to its old state.
            @Override
            public void OnPreventMultipleClick(View v) {
                // 获取当前状态
                boolean defaultAccount = defaultCheckBox.isChecked();
                // 请求服务器接口
                LoginPresenter.getInstance().sendVerification(type, entity.getAccount(), defaultAccount, result -> {
                    if (result.success()) {
                        JSONObject object = result.data().json();
                        // Only code 0 in the response body counts as changed. Any other value
                        // makes childCount 0, so the other rows stay untouched.
                        boolean changed = object.optInt("code") == 0;
                        // 接口请求成功
                        if (changed) {
                            ActivityExt.toast(defaultAccount ? Res.string("thee_ope_account_selector_default_cancel_success") : Res.string("thee_ope_account_selector_default_set_success"));
                        } else ActivityExt.toast(object.optString("message"));
                        // 设置所有 CheckBox 状态为 false
                        int childCount = changed ? parent.getChildCount() : 0;
                        for (int i = 0; i < childCount; i++) {
                            View itemView = parent.getChildAt(i);
                            // Assumes every child of parent is an account row that holds this
                            // checkbox id.
                            CheckBox checkBox = itemView.findViewById(Res.id("thee_ope_account_selector_item_cb_default"));
                            checkBox.setChecked(false);
                        }
                        // 保存当前点击的状态
                        defaultCheckBox.setChecked(changed ? !defaultAccount : defaultAccount);
                    } else {
                        // 请求失败，回退
                        defaultCheckBox.setChecked(defaultAccount);
                        // A failed request also restores the earlier state before the error is
                        // shown.
                        ActivityExt.toast(result.message());
                    }
                    // Whatever the outcome, the shared static element name is set from the final
                    // checkbox state, and then the click is reported.
                    if (defaultCheckBox.isChecked()) EventId.EventAttribute.accountPopupElementName = Res.getString(Res.string("thee_ope_event_id_login_account_check_default"));
                    else EventId.EventAttribute.accountPopupElementName = Res.getString(Res.string("thee_ope_event_id_login_account_uncheck_default"));
                    EventReport.reportAccountPopupClick();
                });
            }
        });
    }

    /**
     * 绑定扮演的角色
     *
     * @param entity 绑定的角色实体对象
     */
    public final void bindRoles(AccountsModel.AccountEntity entity) {
        // 判断是否显示账号扮演的角色
        if (!OperateProvider.getInstance().getConfigModel().accountSelectorConfig.showRoles) {
            // When the config turns roles off, the row is hidden and the expand listener is never
            // attached.
            serveLayout.setVisibility(View.GONE);
            return;
        }
        List<AccountsModel.Role> roles = entity.getRoles();
        // Only the first three roles fill text rows, and the loop stops at index 3. For example,
        // with 2 roles, rows one and two get text, the expand control shows, and expanding keeps
        // the third row hidden.
        for (int i = 0; i < roles.size(); i++) {
            if (i == 0) {
                // 第一个角色
                AccountsModel.Role role = roles.get(0);
                serveFirstText.setText(Res.getString(Res.string("thee_ope_account_selector_item_serve_content"), role.getServe()));
                nickFirstText.setText(Res.getString(Res.string("thee_ope_account_selector_item_nick_content"), role.getNick()));
            } else if (i == 1) {
                // 第二个角色
                AccountsModel.Role role = roles.get(1);
                serveSecondText.setText(Res.getString(Res.string("thee_ope_account_selector_item_serve_content"), role.getServe()));
                nickSecondText.setText(Res.getString(Res.string("thee_ope_account_selector_item_nick_content"), role.getNick()));
            } else if (i == 2) {
                // 第三个角色
                AccountsModel.Role role = roles.get(2);
                serveThirdText.setText(Res.getString(Res.string("thee_ope_account_selector_item_serve_content"), role.getServe()));
                nickThirdText.setText(Res.getString(Res.string("thee_ope_account_selector_item_nick_content"), role.getNick()));
            } else {
                break;
            }
        }
        // 显示扮演角色
        serveLayout.setVisibility(roles.size() > 0 ? View.VISIBLE : View.GONE);
        // 是否显示展开
        serveExpandLayout.setVisibility(roles.size() > 1 ? View.VISIBLE : View.GONE);
        // 是否展开
        if (entity.isExpanded()) expandRoles(roles);
        else collapseRoles();
        // Toggles the expanded flag on the entity itself. A later bindRoles call with the same
        // entity reads that flag and restores the same state.
        serveExpandLayout.setOnClickListener(view -> {
            if (entity.isExpanded()) {
                entity.setExpanded(false);
                collapseRoles();
            } else {
                entity.setExpanded(true);
                expandRoles(roles);
            }
            // The element name depends on the state after toggling, and then the click is
            // reported.
            if (entity.isExpanded()) EventId.EventAttribute.accountPopupElementName = Res.getString(Res.string("thee_ope_event_id_login_account_expand"));
            else EventId.EventAttribute.accountPopupElementName = Res.getString(Res.string("thee_ope_event_id_login_account_un_expand"));
            EventReport.reportAccountPopupClick();
        });
    }

    /**
     * 自定义 Item Text 控件宽度
     */
    public final void adjustTextWidths(boolean needContentWidth) {
        // Posted so it runs after the row has been laid out; if the width is still 0, it does
        // nothing. Each text is capped at half the width left after a 12dp gap. Example, assuming
        // dip2px(12) gives 36px and the container is 600px: each cap is (600 - 36) / 2 = 282px. A
        // line of 300 + 36 + 36 + 250 = 622 is at least 600, so all six texts get 282px.
        serveLayout.post(() -> {
            // 获取容器宽度
            int containerWidth = serveLayout.getMeasuredWidth();
            if (containerWidth <= 0) return;
            // 计算最大可用宽度（扣除间距）
            int maxAvailableWidth = containerWidth - Res.dip2px(12);
            // 计算初始最大宽度（用于均分空间）
            int maxWidthPerText = maxAvailableWidth / 2;
            // 设置最大宽度限制
            serveFirstText.setMaxWidth(maxWidthPerText);
            nickFirstText.setMaxWidth(maxWidthPerText);
            serveSecondText.setMaxWidth(maxWidthPerText);
            nickSecondText.setMaxWidth(maxWidthPerText);
            serveThirdText.setMaxWidth(maxWidthPerText);
            nickThirdText.setMaxWidth(maxWidthPerText);
            // 判断是否需要截断（任意一行超限则全部使用均分宽度）
            boolean line1Exceeded = (serveFirstText.getMeasuredWidth() + Res.dip2px(12) + Res.dip2px(12) + nickFirstText.getMeasuredWidth()) >= containerWidth;
            boolean line2Exceeded = (serveSecondText.getMeasuredWidth() + Res.dip2px(12) + Res.dip2px(12) + nickSecondText.getMeasuredWidth()) >= containerWidth;
            boolean line3Exceeded = (serveThirdText.getMeasuredWidth() + Res.dip2px(12) + Res.dip2px(12) + nickThirdText.getMeasuredWidth()) >= containerWidth;
            boolean shouldTruncate = line1Exceeded || line2Exceeded || line3Exceeded;
            if (shouldTruncate) {
                // 需要截断的情况：固定设置为均分后的最大宽度
                setTextWidth(serveFirstText, maxWidthPerText);
                setTextWidth(nickFirstText, maxWidthPerText);
                setTextWidth(serveSecondText, maxWidthPerText);
                setTextWidth(nickSecondText, maxWidthPerText);
                setTextWidth(serveThirdText, maxWidthPerText);
                setTextWidth(nickThirdText, maxWidthPerText);
            } else if (needContentWidth) {
                int serveWidth1 = serveFirstText.getMeasuredWidth();
                int serveWidth2 = serveSecondText.getMeasuredWidth();
                int serveWidth3 = serveThirdText.getMeasuredWidth();
                // 获取最大内容宽度
                int widthMax = Math.max(Math.max(serveWidth1, serveWidth2), serveWidth3);
                // 所有 TextView 统一设置为最大内容宽度
                setTextWidth(serveFirstText, widthMax);
                setTextWidth(nickFirstText, widthMax);
                setTextWidth(serveSecondText, widthMax);
                setTextWidth(nickSecondText, widthMax);
                setTextWidth(serveThirdText, widthMax);
                setTextWidth(nickThirdText, widthMax);
            }
        });
    }

    /**
     * 展开扮演角色
     *
     * @param roles 扮演的角色集合
     */
    public final void expandRoles(List<AccountsModel.Role> roles) {
        // 设置展开文本
        serveExpandText.setText(Res.string("thee_ope_account_selector_item_serve_collapse"));
        // 设置展开图标
        expandIcon.setImageResource(Res.drawable("thee_ope_accont_selector_item_ic_up"));
        // 展开第二行和第三行
        secondLayout.setVisibility(View.VISIBLE);
        // The second row is always shown here; the expand control is visible only when there are
        // at least two roles.
        thirdLayout.setVisibility(roles.size() > 2 ? View.VISIBLE : View.GONE);
        // 第四个角色
        serveMoreText.setVisibility(roles.size() > 3 ? View.VISIBLE : View.GONE);
        // 重新计算文本宽度
        adjustTextWidths(true);
    }

    /**
     * 收起扮演角色
     */
    public final void collapseRoles() {
        // 设置收起文本
        serveExpandText.setText(Res.string("thee_ope_account_selector_item_serve_expand"));
        // 设置收起图标
        expandIcon.setImageResource(Res.drawable("thee_ope_account_selector_item_ic_down"));
        // 收起第2 3行
        secondLayout.setVisibility(View.GONE);
        // Hiding the rows and resetting the widths together lets the first row return to its
        // natural text size when collapsed.
        thirdLayout.setVisibility(View.GONE);
        // 第四个角色
        serveMoreText.setVisibility(View.GONE);
        // 重置文本宽度
        resetTextWidths();
    }

    /**
     * A listener whose methods do nothing, so callers override only onAnimationEnd. The private
     * constructor still allows the anonymous subclasses in this file.
     */
    public static class AnimationEndListener implements Animation.AnimationListener {
        private AnimationEndListener() {
        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }
}
