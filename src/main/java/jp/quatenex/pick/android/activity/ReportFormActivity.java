/*
 * Collects an abuse report about content identified by a URL. The user picks a reason, an area and
 * a kind from three list dialogs and may type a detail text, then submits. The static
 * startActivity overloads pass the URL and an opened flag as intent extras, which onCreate reads
 * before building the views. The three selections live in reasonValue, areaValue and kindValue and
 * survive recreation through the instance-state bundle. The chosen area decides which kind list is
 * offered. On confirm, opened content is posted directly through ReportAPI, while other content
 * first goes to ReportAgreeActivity, whose OK result closes this form.
 */
package jp.quatenex.pick.android.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Locale;

import jp.quatenex.android.common.helper.HandyAsyncCommand;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.api.ReportAPI;
import jp.quatenex.pick.android.constant.Base;
import jp.quatenex.pick.android.custom.ToastUx;
import jp.quatenex.pick.android.helper.TextHelper;
import jp.quatenex.pick.android.helper.TitleHelper;
import jp.quatenex.pick.android.model.domain.post.Post;
import jp.quatenex.pick.android.model.domain.profile.UserProfile;
import jp.quatenex.pick.android.redefinition.ErrorAwareProgressAsyncTaskRe;
import jp.quatenex.pick.android.redefinition.ProgressAsyncTaskRe;
import jp.quatenex.pick.android.util.StringUtils;

/**
 * Screen holding the report form; its selection fields start unset (-1 and null) and are filled
 * only by the dialog click handlers or by restoring saved state.
 */
public class ReportFormActivity extends BaseActivity {
    /**
     * Intent extra keys shared by the static starter and restoreExtra; both sides must use the
     * same strings or the form opens with no URL.
     */
    public static final class Extra{
        public static final String CONTENT_URL = "contentUrl";
        public static final String CONTENT_OPENED = "contentOpened";
    }

    /**
     * Does nothing when either argument is null. A post counts as opened only when its
     * privacyGroupId is 0; any other group id sends the user through the agreement screen on
     * confirm.
     */
    public static void startActivity(Context context, Post post) {
        if (context != null && post != null) {
            String contentUrl = post.getUrl();
            boolean contentOpened = 0 == post.privacyGroupId;

            startActivity(context, contentUrl, contentOpened);
        }
    }

    /**
     * Profiles are always treated as opened content, so reports on them are posted from this
     * screen without the agreement step.
     */
    public static void startActivity(Context context, UserProfile profile) {
        if (context != null && profile != null) {
            String contentUrl = profile.getUrl();
            boolean contentOpened = true;

            startActivity(context, contentUrl, contentOpened);
        }
    }

    /**
     * Unlike the other overloads, this one does no null check, so callers must pass a non-null
     * context.
     */
    public static void startActivity(Context context, String contentUrl, boolean contentOpened) {
        Intent intent = new Intent(context, ReportFormActivity.class);
        intent.putExtra(Extra.CONTENT_URL, contentUrl);
        intent.putExtra(Extra.CONTENT_OPENED, contentOpened);
        context.startActivity(intent);
    }

    private String contentUrl;
    private boolean contentOpened = false;

    /**
     * Reads the URL and opened flag from the launch intent; a missing opened extra defaults to
     * false, which routes confirm through the agreement screen.
     */
    protected void restoreExtra() {
        Intent intent = getIntent();
        if (intent != null) {
            contentUrl = intent.getStringExtra(Extra.CONTENT_URL);
            contentOpened = intent.getBooleanExtra(Extra.CONTENT_OPENED, false);
        }
    }

    @Override
    protected void restore() {

    }

    /**
     * Bundle keys for the three selections, used by both onSaveInstanceState and
     * restoreInstanceState.
     */
    public static final String INSTANCE_REASON_VALUE = "reasonValue";

    public static final String INSTANCE_AREA_VALUE = "areaValue";

    public static final String INSTANCE_KIND_VALUE = "kindValue";

    private ScrollView scrollView;

    private TextView reportReasonText;

    private TextView reportAreaText;

    private TextView reportKindText;

    private EditText editReportDetail;

    private TextView buttonReportConfirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extras and saved state are read before setContentView, so the fields are set before
        // initLayout reads any of them.
        restoreExtra();
        restoreInstanceState(savedInstanceState);

        setContentView(R.layout.report_form_main);

        ViewGroup title = (ViewGroup) findViewById(R.id.title_layout);
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickTitleBar(v);
            }
        });

        scrollView = (ScrollView) findViewById(R.id.scroller);
        reportReasonText = (TextView)findViewById(R.id.report_reason_text);
        reportAreaText = (TextView)findViewById(R.id.report_area_text);
        reportKindText = (TextView)findViewById(R.id.report_kind_text);
        editReportDetail = (EditText)findViewById(R.id.edit_report_detail);
        buttonReportConfirm = (TextView)findViewById(R.id.button_report_confirm);

        // Must run after every findViewById above, because initLayout configures editReportDetail
        // and buttonReportConfirm.
        initLayout();
    }

    protected void initLayout() {
        //title
        TitleHelper.setTitleText(this, getString(R.string.report_send));

        //report detail
        String hintString = (String.format(Locale.US, getString(R.string.report_detail_limit), Base.MAX_REPORT_FORM_DETAIL));
        String limitString = getString(R.string.report_detail_limit_alert);
        // Once input reaches Base.MAX_REPORT_FORM_DETAIL characters, limitString is the alert text used.
        TextHelper.limitEditText(editReportDetail, Base.MAX_REPORT_FORM_DETAIL, null, limitString);
        editReportDetail.setHint(hintString);

        //confirm
        int stringResId = R.string.report_send;
        buttonReportConfirm.setText(stringResId);
        buttonReportConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickReportConfirm(v);
            }
        });
        // Called once here so the button reflects the selections restored in onCreate.
        updateButtonReportConfirm();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Saves only the three dialog selections; the detail text is not written to this bundle.
        if(null != outState){
            outState.putInt(INSTANCE_REASON_VALUE, reasonValue);
            outState.putString(INSTANCE_AREA_VALUE, areaValue);
            outState.putString(INSTANCE_KIND_VALUE, kindValue);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate has already restored the same bundle, so the fields are assigned the
        // same values twice.
        if (null != savedInstanceState) {
            restoreInstanceState(savedInstanceState);
        }
    }

    /**
     * A missing reason key reads back as 0 and missing string keys as null, but the keys are
     * always written together by onSaveInstanceState.
     */
    protected void restoreInstanceState(Bundle savedInstanceState) {
        if(null != savedInstanceState){
            reasonValue = savedInstanceState.getInt(INSTANCE_REASON_VALUE);
            areaValue = savedInstanceState.getString(INSTANCE_AREA_VALUE);
            kindValue = savedInstanceState.getString(INSTANCE_KIND_VALUE);
        }
    }

    public void onClickTitleBar(View v) {
        // Tapping the title bar returns the form to its top.
        scrollView.scrollTo(0, 0);
    }

    public void onClickReportReason(View v) {
        showReasonDialog();
    }

    /**
     * 대상 (역할)선택
     * @param v
     */
    public void onClickReportArea(View v) {
        showAreaDialog();
    }

    /**
     * 신고내용 선택
     * @param v
     */
    public void onClickReportKind(View v) {
        showKindDialog();
    }

    /**
     * The form is complete only when all three selections are made: reasonValue is no longer the
     * -1 sentinel and both codes pass the StringUtils.isEmpty check. The detail text is optional.
     */
    private boolean isAvailableReport() {
        return -1 != reasonValue
            && !StringUtils.isEmpty(areaValue)
            && !StringUtils.isEmpty(kindValue);
    }

    /**
     * -1 means no reason chosen; the Reason codes are all positive, so the sentinel cannot collide
     * with them.
     */
    private int reasonValue = -1;

    /**
     * One-letter area code such as "C"; set by the area dialog.
     */
    private String areaValue = null;

    /**
     * One-letter kind code such as "I"; cleared to null whenever a new area is picked.
     */
    private String kindValue = null;

    public void updateButtonReportConfirm() {
    }

    /**
     * There are three outcomes. An incomplete form only shows a toast. Content marked as opened is
     * posted from here. Any other content goes to ReportAgreeActivity first, which returns under
     * request code Base.REQ_CODE_REPORT_AGREE.
     */
    public void onClickReportConfirm(View v) {
        if (false == isAvailableReport()) {
            ToastUx.show(R.string.report_incomplete_alert);
        }
        else if (true == contentOpened) {
            postAbuseReport();
        }
        else {
            // The detail text is read now and handed over as a string, so later edits on this
            // screen do not reach the agreement screen.
            String reasonDesc = editReportDetail.getText().toString();
            // The request code Base.REQ_CODE_REPORT_AGREE must match the one checked in
            // onActivityResult, or the form stays open after the agreement screen reports success.
            ReportAgreeActivity.startActivityForResult(this, Base.REQ_CODE_REPORT_AGREE, contentUrl, areaValue+kindValue, reasonValue,  reasonDesc);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the agreement request closes the form; a cancel leaves it open
        // with the selections intact.
        if (Base.REQ_CODE_REPORT_AGREE == requestCode
        && RESULT_OK == resultCode) {
            finish();
        }
    }

    private void postAbuseReport() {
        // The command's executeExceptionSafely sends the report and returns the API's boolean;
        // onResult then receives that boolean and any exception.
        ProgressAsyncTaskRe task = new ErrorAwareProgressAsyncTaskRe(this, new HandyAsyncCommand() {
            @Override
            public boolean executeExceptionSafely() {
                // The detail text is read when the command runs, not when the task is built.
                String reasonDesc = editReportDetail.getEditableText().toString();
                ReportAPI api = new ReportAPI();
                // The report type is the area code followed by the kind code, e.g. COMMENT "C"
                // plus IMAGE "I" gives "CI". The reason goes as its numeric code, e.g. MORAL sends
                // 26.
                return api.postAbuseReport(contentUrl, areaValue + kindValue, reasonValue, reasonDesc);
            }

            @Override
            public void onResult(boolean result, Exception e) {
                // On success a check-icon toast is shown; a false result leaves the form open with
                // its selections for another try.
                if (true == result) {
                    ToastUx.show(R.drawable.alert_icon_check02, R.string.report_completed);
                    if (true == contentOpened) {
                        finish();
                    }
                }
            }
        });

        task.execute();
    }

    /**
     * Report reasons in dialog order. Each pairs the numeric code sent to the server with its
     * label; the enum's ordinal is also the dialog row index.
     */
    private static enum Reason {
        ILLEGAL         (29, R.string.report_reason_illegal),
        MORAL           (26, R.string.report_reason_moral),
        COMMERCIALITY   (6,  R.string.report_reason_commerciality),
        AGREEMENT       (28, R.string.report_reason_agreement),
        ;

        /**
         * Maps each numeric code back to its constant, filled once when the enum class loads.
         */
        private static final SparseArray<Reason> LOOKUP = new SparseArray<Reason>();

        static {
            for (Reason en : values()) {
                LOOKUP.append(en.value, en);
            }
        }

        public int value;

        public int resId;

        Reason(int value, int resId) {
            this.value = value;
            this.resId = resId;
        }
    }

    private void showReasonDialog() {
        // Labels are built from values(), the same order the click handler indexes, so row i
        // always means reasons[i].
        Reason[] reasons = Reason.values();
        final int length = reasons.length;
        final String strings[] = new String[length];
        for (int i = 0; i < length; i++) {
            strings[i] = getString(reasons[i].resId);
        }
        // A custom adapter is used instead of ArrayAdapter so the last row can show an arrow
        // marking that it leaves the form.
        BaseAdapter adapter = new BaseAdapter() {
            private int padding = getResources().getDimensionPixelSize(R.dimen.defualt_split_margin);
            @Override
            public int getCount() {
                return length;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @SuppressLint("ViewHolder")
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Inflates a new row for every position without reusing convertView; the list is
                // short, four rows.
                View view = getLayoutInflater().inflate(R.layout.report_reason_item, null);

                TextView textView = (TextView)view.findViewById(android.R.id.text1);
                textView.setPadding(padding, padding, padding, padding);
                textView.setText(strings[position]);

                View arrow = view.findViewById(R.id.reason_arrow);
                // Only the last row, AGREEMENT, shows the arrow, matching the click handler where
                // that row opens a web page instead of setting a reason.
                if (position == length - 1) {
                    arrow.setVisibility(View.VISIBLE);
                }
                else {
                    arrow.setVisibility(View.GONE);
                }
                return view;
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setAdapter(adapter,  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Picking the last row opens the help page in a viewer with contentUrl appended as
                // a query parameter, then closes this form, so reasonValue is never set to that
                // reason's code.
                if (which == length - 1) {
                    // Redirect to the help center
                    Intent i = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://help.service.example/help?ServiceCode=20&helpTypeCode=4&infringingUrl=" + contentUrl));
                    startActivity(i);
                    finish();
                }
                else {
                    // Row index maps straight to the enum order, e.g. row 1 selects MORAL and
                    // stores 26.
                    Reason[] reasons = Reason.values();
                    Reason reason = reasons[which];
                    reasonValue = reason.value;
                    reportReasonText.setText(reason.resId);

                    updateButtonReportConfirm();
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Areas that can be reported, each with a one-letter code that becomes the first character of
     * the report type.
     */
    private static enum Area {
        STORY     ("P", R.string.report_area_story),
        COMMENT   ("C", R.string.report_area_comment),
        PROFILE   ("U", R.string.report_area_profile),
        TODAYSTHOUGHTS ("T", R.string.report_area_todaysthoughts),
		MYPAGE    ("M", R.string.report_area_mypage),
        ;

        private static final HashMap<String, Area> LOOKUP = new HashMap<String, Area>();

        static {
            for (Area en : values()) {
                LOOKUP.put(en.value, en);
            }
        }

        public String value;

        public int resId;

        Area(String value, int resId) {
            this.value = value;
            this.resId = resId;
        }

        /**
         * Returns null for a code that matches no area, as HashMap.get does for a missing key.
         */
        public static Area get(String value) {
            return LOOKUP.get(value);
        }
    }

    private void showAreaDialog() {
        Area[] areas = Area.values();
        int length = areas.length;
        final String[] strings = new String[length];

        for (int i = 0; i < length; i++) {
            strings[i] = getString(areas[i].resId);
        }
        // The base ArrayAdapter builds the rows; the override only adds uniform padding to the
        // stock text1 view.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, strings) {
            private int padding = getResources().getDimensionPixelSize(R.dimen.defualt_split_margin);
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = (TextView)view.findViewById(android.R.id.text1);
                textView.setPadding(padding, padding, padding, padding);
                return view;
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setAdapter(adapter,  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Row index maps to Area.values() order, the same order used to build the labels.
                Area[] areas = Area.values();
                Area area = areas[which];

                areaValue = area.value;
                reportAreaText.setText(area.resId);
                updateButtonReportConfirm();

                // The kind lists differ per area, so a kind chosen earlier is dropped and its
                // label reset whenever any area is picked, even the same one again.
                kindValue = null;
                reportKindText.setText(R.string.type_none);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Kinds offered for the STORY area; the code becomes the second character of the report type.
     */
    private static enum StoryKind {
        TEXT    ("T", R.string.report_kind_story_text),
        IMAGE   ("I", R.string.report_kind_story_image),
        ;

        private static final HashMap<String, StoryKind> LOOKUP = new HashMap<String, StoryKind>();

        static {
            for (StoryKind en : values()) {
                LOOKUP.put(en.value, en);
            }
        }

        public String value;

        public int resId;

        StoryKind(String value, int resId) {
            this.value = value;
            this.resId = resId;
        }
    }

    /**
     * Kinds offered for the COMMENT area, with the same codes as the story kinds but their own
     * labels.
     */
    private static enum CommentKind {
        TEXT    ("T", R.string.report_kind_comment_text),
        IMAGE   ("I", R.string.report_kind_comment_image),
        ;

        private static final HashMap<String, CommentKind> LOOKUP = new HashMap<String, CommentKind>();

        static {
            for (CommentKind en : values()) {
                LOOKUP.put(en.value, en);
            }
        }

        public String value;

        public int resId;

        CommentKind(String value, int resId) {
            this.value = value;
            this.resId = resId;
        }
    }

    /**
     * Kinds offered for the PROFILE area.
     */
    private static enum ProfileKind {
        TEXT    ("T", R.string.report_kind_profile_text),
        IMAGE   ("I", R.string.report_kind_profile_image),
        ;

        private static final HashMap<String, ProfileKind> LOOKUP = new HashMap<String, ProfileKind>();

        static {
            for (ProfileKind en : values()) {
                LOOKUP.put(en.value, en);
            }
        }

        public String value;

        public int resId;

        ProfileKind(String value, int resId) {
            this.value = value;
            this.resId = resId;
        }
    }

    /**
     * Kinds offered for the TODAYSTHOUGHTS area.
     */
    private static enum TodaysKind {
        TEXT    ("T", R.string.report_kind_todaysthoughts_text),
        IMAGE   ("I", R.string.report_kind_todaysthoughts_image),
        ;

        private static final HashMap<String, TodaysKind> LOOKUP = new HashMap<String, TodaysKind>();

        static {
            for (TodaysKind en : values()) {
                LOOKUP.put(en.value, en);
            }
        }

        public String value;

        public int resId;

        TodaysKind(String value, int resId) {
            this.value = value;
            this.resId = resId;
        }
    }

    /**
     * The MYPAGE area offers a single kind, image, so its dialog has one row.
     */
    private static enum MyKind {
        IMAGE   ("I", R.string.report_kind_mypage_image),
        ;

        private static final HashMap<String, MyKind> LOOKUP = new HashMap<String, MyKind>();

        static {
            for (MyKind en : values()) {
                LOOKUP.put(en.value, en);
            }
        }

        public String value;

        public int resId;

        MyKind(String value, int resId) {
            this.value = value;
            this.resId = resId;
        }
    }

    /**
     * A kind can only be picked after an area; with no area the user gets a long toast and no
     * dialog opens.
     */
    private void showKindDialog() {
        if (true == StringUtils.isEmpty(areaValue)) {
            String message = getString(R.string.report_incomplete_alert);
            ToastUx.show(message, Toast.LENGTH_LONG);
        }
        else {
            int length;
            String[] strings;

            // Chooses the kind enum for the current area and builds its labels in values() order,
            // e.g. area "U" gives the two profile labels text and image.
            switch(Area.get(areaValue)) {
                case STORY: {
                    StoryKind[] storyKind = StoryKind.values();
                    length = storyKind.length;
                    strings = new String[length];

                    for (int i = 0; i < length; i++) {
                        strings[i] = getString(storyKind[i].resId);
                    }
                }
                break;
                case COMMENT: {
                    CommentKind[] commentKind = CommentKind.values();
                    length = commentKind.length;
                    strings = new String[length];

                    for (int i = 0; i < length; i++) {
                        strings[i] = getString(commentKind[i].resId);
                    }
                }
                break;
                case PROFILE: {
                    ProfileKind[] profileKind = ProfileKind.values();
                    length = profileKind.length;
                    strings = new String[length];

                    for (int i = 0; i < length; i++) {
                        strings[i] = getString(profileKind[i].resId);
                    }
                }
                break;
                case TODAYSTHOUGHTS: {
                    TodaysKind[] todaysKind = TodaysKind.values();
                    length = todaysKind.length;
                    strings = new String[length];

                    for (int i = 0; i < length; i++) {
                        strings[i] = getString(todaysKind[i].resId);
                    }
                }
                break;
                case MYPAGE: {
                    MyKind[] myKind = MyKind.values();
                    length = myKind.length;
                    strings = new String[length];

                    for (int i = 0; i < length; i++) {
                        strings[i] = getString(myKind[i].resId);
                    }
                }
                break;
                // Leaves without showing a dialog, so strings is never used unassigned.
                default :
                    return;
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, strings) {
                private int padding = getResources().getDimensionPixelSize(R.dimen.defualt_split_margin);

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    TextView textView = (TextView)view.findViewById(android.R.id.text1);
                    textView.setPadding(padding, padding, padding, padding);

                    return view;
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setAdapter(adapter,  new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The area is looked up again at click time; while this dialog is open the
                    // area cannot change, so the same enum that built the labels is indexed here.
                    switch (Area.get(areaValue)) {
                        case STORY:
                            StoryKind[] storyKinds = StoryKind.values();
                            StoryKind storyKind = storyKinds[which];
                            // Stores the kind code, e.g. choosing image under PROFILE sets
                            // kindValue to "I" and the report type to "UI".
                            kindValue = storyKind.value;
                            reportKindText.setText(storyKind.resId);
                            break;
                        case COMMENT:
                            CommentKind[] commentKinds = CommentKind.values();
                            CommentKind commentKind = commentKinds[which];
                            kindValue = commentKind.value;
                            reportKindText.setText(commentKind.resId);
                            break;
                        case PROFILE:
                            ProfileKind[] profileKinds = ProfileKind.values();
                            ProfileKind profileKind = profileKinds[which];
                            kindValue = profileKind.value;
                            reportKindText.setText(profileKind.resId);
                            break;
                        case TODAYSTHOUGHTS:
                            TodaysKind[] todaysKinds = TodaysKind.values();
                            TodaysKind todaysKind = todaysKinds[which];
                            kindValue = todaysKind.value;
                            reportKindText.setText(todaysKind.resId);
                            break;
                        case MYPAGE:
                            MyKind[] myKinds = MyKind.values();
                            MyKind myKind = myKinds[which];
                            kindValue = myKind.value;
                            reportKindText.setText(myKind.resId);
                            break;
                        default :
                            return;
                    }

                    // Called only after a kind was stored; the default branch returns before
                    // reaching it.
                    updateButtonReportConfirm();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }
}
