/*
 * Takes the four report fields from the launching intent, shows the agree screen, and posts the
 * abuse report through ReportAPI in an async command when the agree button is tapped. On a true
 * result it shows a toast, sets RESULT_OK and finishes. Callers start it through
 * startActivityForResult so that the extras are present and the result comes back to them.
 */
package jp.quatenex.pick.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import jp.quatenex.android.common.helper.HandyAsyncCommand;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.api.ReportAPI;
import jp.quatenex.pick.android.custom.ToastUx;
import jp.quatenex.pick.android.helper.TitleHelper;
import jp.quatenex.pick.android.redefinition.ErrorAwareProgressAsyncTaskRe;

/**
 * Asked before reporting content that is not open to everyone: the user agrees that the
 * reviewers may see it, and the report is sent from here. RESULT_OK tells ReportFormActivity
 * that the report was sent.
 */
public class ReportAgreeActivity extends BaseActivity {
    /**
     * Extra keys that startActivityForResult writes and onCreate reads. If one side is renamed and
     * the other is not, onCreate gets null, or -1 for the reason.
     */
    private static final String EXTRA_CONTENT_URL = "contentUrl";
    private static final String EXTRA_REPORT_TYPE = "reportType";
    private static final String EXTRA_REASON = "reason";
    private static final String EXTRA_REASON_DESC = "reasonDesc";

    private String contentUrl;
    private String reportType;
    private int reason;
    private String reasonDesc;

    /**
     * Puts the whole report into extras and starts for a result, so requestCode comes back to
     * owner's onActivityResult together with RESULT_OK once the report is sent.
     */
    public static void startActivityForResult(Activity owner, int requestCode, String contentUrl, String reportType, int reason, String reasonDesc) {
        Intent intent = new Intent(owner, ReportAgreeActivity.class);
        intent.putExtra(EXTRA_CONTENT_URL, contentUrl);
        intent.putExtra(EXTRA_REPORT_TYPE, reportType);
        intent.putExtra(EXTRA_REASON, reason);
        intent.putExtra(EXTRA_REASON_DESC, reasonDesc);
        owner.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        contentUrl = intent.getStringExtra(EXTRA_CONTENT_URL);
        reportType = intent.getStringExtra(EXTRA_REPORT_TYPE);
        // Falls back to -1 when the extra is missing, and that value is passed to postAbuseReport
        // unchanged.
        reason = intent.getIntExtra(EXTRA_REASON, -1);
        reasonDesc = intent.getStringExtra(EXTRA_REASON_DESC);

        setContentView(R.layout.report_agree_main);
        TitleHelper.setTitleText(this, getString(R.string.report_send));
        findViewById(R.id.report_agree_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickAgree(v);
            }
        });
    }

    @Override
    protected void restore() {
    }

    @Override
    public boolean isRefreshableByMenu() {
        // The screen only holds the form data it got from the intent, so the refresh menu has
        // nothing to reload.
        return false;
    }

    /**
     * Posts the report with the fields read in onCreate. Only a true result finishes the screen.
     * On false the screen stays open with no result set, so the user can tap agree again.
     */
    public void onClickAgree(View v) {
        new ErrorAwareProgressAsyncTaskRe(this, new HandyAsyncCommand() {
            @Override
            public boolean executeExceptionSafely() {
                return new ReportAPI().postAbuseReport(contentUrl, reportType, reason, reasonDesc);
            }

            @Override
            public void onResult(boolean result, Exception e) {
                if (result) {
                    ToastUx.show(R.drawable.alert_icon_check02, R.string.report_completed);
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }).execute();
    }
}
