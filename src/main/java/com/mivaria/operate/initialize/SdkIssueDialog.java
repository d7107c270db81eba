/*
 * Lists problems found by SdkLint in a dialog built from the config's lint prompt. The prompt
 * supplies the title and the message, which appears above one underlined row per issue. Tapping a
 * row opens that issue's help page, built from the prompt's helpUrl, through an ACTION_VIEW
 * intent. The confirm button only dismisses the dialog.
 */
package com.mivaria.operate.initialize;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivaria.operate.provider.ConfigModel;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ActionDialog;

import java.util.List;

/**
 * sdk问题弹窗
 */
class SdkIssueDialog extends ActionDialog {

    public final String message;
    public final String helpUrl;
    public final List<SdkLint.Issue> issues;

    public SdkIssueDialog(Activity activity, List<SdkLint.Issue> issues,
                          ConfigModel.LintPrompt prompt) {
        super(activity, new AbsDialog.Builder()
                .title(prompt.title)
                .width(Res.dimen("thee_dialog_width_medium"))
                .layout(Res.layout("thee_ope_init_issues_dialog"))
                .positiveButton(Res.string("thee_action_confirm"),
                        (dialog, which) -> dialog.dismiss()));

        this.issues = issues;
        this.message = prompt.message;
        this.helpUrl = prompt.helpUrl;
    }

    @Override
    public void setupMessage() {
        TextView wtvMessage = findViewById(Res.id("m4399_ope_lint_issues_message"));
        wtvMessage.setText(message);

        LinearLayout issuesContainer = findViewById(Res.id("m4399_ope_init_issues_container"));

        // One row is added per issue, in list order. An empty list leaves the container with no
        // rows, so only the message is shown.
        for (final SdkLint.Issue issue : issues) {
            TextView issueView = (TextView) AlContext.inflate(Res.layout("thee_ope_init_issue_item"));
            issueView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            issueView.setText(issue.name);
            issueView.setOnClickListener(view -> {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The link is built at tap time by each issue from the shared helpUrl, so every
                // row can point to a different page.
                intent.setData(Uri.parse(issue.buildUrl(helpUrl)));
                ActivityExt.start(intent);
            });
            issuesContainer.addView(issueView);
        }
    }
}
