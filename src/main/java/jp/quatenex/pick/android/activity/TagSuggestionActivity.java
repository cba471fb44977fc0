/*
 * Lets the user type a tag, shows matching suggestions from the server, and then either returns
 * the chosen tag to the caller or opens a tag search result screen. Each text change cancels any
 * pending message and posts a new delayed one to SuggestHandler, which calls loadSuggestTagItem;
 * that method runs at most one background TagAPI request at a time and stores suggestList and
 * searchStr for TextAdapter to draw. Pressing Enter, the IME done action or the add button goes
 * through reflectResult to a validation request before any result is produced. The isSearchTag
 * flag, read from the launch intent, chooses the layout, the analytics events, and whether the
 * outcome is a search screen or a RESULT_SAVE_TAG result.
 */
package jp.quatenex.pick.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.quatenex.android.common.helper.HandyAsyncCommand;
import jp.quatenex.common.android.widget.textview.BackKeyPreImeEditText;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.api.TagAPI;
import jp.quatenex.pick.android.asynchronous.DefaultAsyncCommand;
import jp.quatenex.pick.android.common.helper.DefaultTextWatcher;
import jp.quatenex.pick.android.custom.ToastUx;
import jp.quatenex.pick.android.fragmentactivity.TagHomeResultFragmentActivity;
import jp.quatenex.pick.android.helper.InputMethodManagerHelper;
import jp.quatenex.pick.android.model.container.TagSuggestContainer;
import jp.quatenex.pick.android.model.domain.tag.Tag;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.android.redefinition.ErrorAwareProgressAsyncTaskRe;
import jp.quatenex.pick.android.redefinition.HandyAsyncTaskRe;
import jp.quatenex.pick.android.redefinition.ProgressAsyncTaskRe;

public class TagSuggestionActivity extends BaseActivity {

    /**
     * Result code set together with a PARAM_SAVE_TAG extra that holds the chosen Tag.
     */
    public static final int RESULT_SAVE_TAG = 5031;
    public static final String PARAM_SAVE_TAG = "paramSaveTag";
    /**
     * These extra keys begin with a space, so callers must pass the constants rather than retyped
     * strings.
     */
    public static final String PARAM_SEARCH_TAG = " paramSearchTag";
    public static final String PARAM_TOP_MARGIN = " paramTopMargin";
    /**
     * Maximum tag length in characters. The input filter enforces it, and the watcher shows a
     * toast once the text reaches it.
     */
    public static final int LIMIT_TEXT_LENGTH = 10;
    private static final int MSG_LOAD_SUGGEST_ITEM = 0;
    /**
     * Debounce delay in milliseconds between the last keystroke and the suggestion request.
     */
    private static final int MSG_DELAY = 300;

    private BackKeyPreImeEditText editText;
    private View addBtn;
    private TextAdapter adapter;
    /**
     * Replaced or cleared by each load result and read by TextAdapter for every row.
     */
    private List<Tag> suggestList = new ArrayList<Tag>();
    /**
     * URL-encoded query of the last successful load, or null after the list is cleared. When it is
     * null and suggestList is empty, the back key and a tap on the list close the screen.
     */
    private String searchStr = null;
    private ListView listView;
    /**
     * Non-null while a suggestion load is running. loadSuggestTagItem starts a new load only when
     * this is null.
     */
    HandyAsyncTaskRe loadSuggestionTask;
    private boolean isSearchTag = false;
    /**
     * Pixel height given to the top spacer in search mode.
     */
    private int topMargin = 0;

    /**
     * Opens in tag-save mode: isSearchTag defaults to false and the margin to 0.
     */
    public static void startActivityForResult(Activity owner, int requestCode) {

        Intent intent = new Intent(owner, TagSuggestionActivity.class);
        owner.startActivityForResult(intent, requestCode);
    }

    /**
     * Opens in search mode when isSearchTag is true, with the result list starting topMargin
     * pixels down.
     */
    public static void startActivityForResult(Activity owner, int requestCode, boolean isSearchTag, int topMargin) {

        Intent intent = new Intent(owner, TagSuggestionActivity.class);
        intent.putExtra(PARAM_SEARCH_TAG, isSearchTag);
        intent.putExtra(PARAM_TOP_MARGIN, topMargin);
        owner.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        isSearchTag = intent.getBooleanExtra(PARAM_SEARCH_TAG, false);
        topMargin = intent.getIntExtra(PARAM_TOP_MARGIN, 0);
        if (true == isSearchTag) {
            setContentView(R.layout.tag_search_main);

            // 헤더가 보여질 때, 리스트가 같이 위로 올라가지 않고 그 하단부터 시작하기 위한 구분선 View추가
            findViewById(R.id.title_header).setVisibility(View.GONE);
            View topMarginView = findViewById(R.id.top_margin);
            // Full width and topMargin pixels high. These LinearLayout params assume the spacer
            // sits inside a LinearLayout.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, topMargin);
            topMarginView.setLayoutParams(lp);

        } else {
            setContentView(R.layout.tag_suggestion_main);
        }

        // initListView creates the adapter that setEmptyListView notifies; setEmptyListView checks
        // the adapter for null.
        initUI();
        initEditText();
        initListView();
    }

    @Override
    protected void restore() {

    }

    @Override
    public void onBackPressed() {

        // The cancel event is logged only in search mode.
        if (isSearchTag) {
            NStatHelper.sendEvent("hpc_tag", "cancelbutton");
        }

        super.onBackPressed();
    }

    private void initUI() {

        addBtn = findViewById(R.id.tag_add_btn);

        // A tap on the layout's own area, outside its child views, closes the keyboard and
        // finishes.
        View dimmedRegion = findViewById(R.id.tag_suggestion_main_layout);
        dimmedRegion.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                onEndOfInputMode();
            }
        });
    }

    private void initEditText() {

        editText = (BackKeyPreImeEditText) findViewById(R.id.tag_suggestion_edit_text);

        // limit input length
        editText.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(LIMIT_TEXT_LENGTH)
        });

        editText.setOnBackKeyListener(onBackKeyListener);
        editText.setOnEditorActionListener(onEditorActionListener);
        editText.addTextChangedListener(defaultTextWatcher);
    }

    BackKeyPreImeEditText.OnBackKeyListener onBackKeyListener = new BackKeyPreImeEditText.OnBackKeyListener() {

        @Override
        public void onPressedBackKey() {

            // Finishes only when nothing is listed and no query is stored. Otherwise this listener
            // does nothing.
            if (suggestList.size() <= 0 && searchStr == null) {
                InputMethodManagerHelper.hideIME(TagSuggestionActivity.this, editText);
                finish();
            }
        }
    };

    TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

            boolean ret = false;
            // A hardware Enter key-down and the IME done action both submit. Returning true
            // consumes the event.
            if ((event != null && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                    || (actionId == EditorInfo.IME_ACTION_DONE)) {

                reflectResult();
                ret = true;
            }
            return ret;
        }
    };

    DefaultTextWatcher defaultTextWatcher = new DefaultTextWatcher() {

        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Drops any load still waiting, so only the last change within MSG_DELAY triggers a
            // request.
            suggestHandler.removeMessages(MSG_LOAD_SUGGEST_ITEM);
            String effectiveStr = null;

            ImageView deleteIcon = (ImageView) findViewById(R.id.tag_suggestion_edit_delete);
            // Empty text cancels any running load, hides the delete icon, makes the list
            // transparent and clears both suggestList and searchStr.
            if (TextUtils.isEmpty(s)) {
                if (loadSuggestionTask != null) {
                    loadSuggestionTask.cancel(true);
                }

                deleteIcon.setVisibility(View.GONE);

                setBackground(R.color.transparent);
                setEmptyListView();

            } else {
                deleteIcon.setVisibility(View.VISIBLE);

                effectiveStr = s.toString();
                // The filter caps the text at 10 characters, so this toast appears when the text
                // is exactly 10 characters long.
                if (effectiveStr.length() >= LIMIT_TEXT_LENGTH) {
                    ToastUx.show(String.format(Locale.US, getString(R.string.write_tag_to_long), LIMIT_TEXT_LENGTH));
                }

                // Skips the request when the text equals the decoded last query. For example,
                // searchStr "a+b" decodes to "a b", so typing "a b" again sends no message.
                String decodeStr = decodeSearchStr(searchStr);
                if (decodeStr == null || !decodeStr.equals(effectiveStr)) {
                    Message message = new Message();
                    message.what = MSG_LOAD_SUGGEST_ITEM;
                    // The message carries the encoded text, which the handler passes on to
                    // loadSuggestTagItem.
                    message.obj = encodeSearchStr(effectiveStr);
                    suggestHandler.sendMessageDelayed(message, MSG_DELAY);
                }
            }
        }
    };

    private Handler suggestHandler = new SuggestHandler(this);

    /**
     * Created in the activity's field initializer, so it is bound to the looper of the thread that
     * builds the activity. It forwards load messages to the activity it was given.
     */
    private static class SuggestHandler extends Handler {
        TagSuggestionActivity tagSuggestionActivity;
        
        public SuggestHandler(TagSuggestionActivity tagSuggestionActivity) {
            this.tagSuggestionActivity = tagSuggestionActivity;
        }
        
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_LOAD_SUGGEST_ITEM:
                if(tagSuggestionActivity != null) {
                    tagSuggestionActivity.loadSuggestTagItem((String) msg.obj);
                }
                break;
            }
        }
    };
    
    private void initListView() {

        listView = (ListView) findViewById(R.id.tag_suggestion_list);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // In save mode the suggesttags event is logged before any mode-specific handling.
                if(!isSearchTag) {
                    NStatHelper.sendEvent("cmr_tag", "suggesttags");
                }
                
                TextView textView = (TextView) view.findViewById(R.id.tag_suggestion_text);
                // getView stores the row's Tag on this TextView.
                Tag tag = (Tag) textView.getTag();

                if (true == isSearchTag) {
                    // Primary and non-primary suggestions are logged as type a and type b
                    // respectively.
                    if (tag.primary) {
                        NStatHelper.sendEvent("hpc_tag", "suggestedtagtypea"); // ▶
                                                                               // .태그
                                                                               // 검색
                                                                               // 전용
                                                                               // 로그
                    } else {
                        NStatHelper.sendEvent("hpc_tag", "suggestedtagtypeb");// ▶
                                                                              // .태그
                                                                              // 검색
                                                                              // 전용
                                                                              // 로그
                    }

                    // Search mode opens the result screen by tag name. Save mode returns the Tag
                    // object. Both modes finish the screen.
                    TagHomeResultFragmentActivity.startActivity(TagSuggestionActivity.this, tag.tagName);

                } else {

                    Intent intent = new Intent();
                    intent.putExtra(PARAM_SAVE_TAG, tag);
                    setResult(RESULT_SAVE_TAG, intent);
                }

                finish();
            }
        });

        listView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                boolean ret = false;
                int iAction = event.getAction();
                switch (iAction) {
                    case MotionEvent.ACTION_UP:
                        // On finger-up over an empty list with no stored query, ends input mode
                        // and consumes the event. Otherwise it returns false so item clicks still
                        // work.
                        if (suggestList.size() <= 0 && searchStr == null) {
                            onEndOfInputMode();
                            ret = true;
                        }
                        break;
                    case MotionEvent.ACTION_DOWN:
                    default:
                        break;
                }
                return ret;
            }
        });

        adapter = new TextAdapter();
        listView.setAdapter(adapter);
    }

    private void onEndOfInputMode() {

        InputMethodManagerHelper.hideIME(this, editText);
        finish();
    }

    private void setEmptyListView() {

        // Clearing searchStr also turns off highlighting in applyTextColor.
        suggestList.clear();
        searchStr = null;

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private String getEditText() {

        // Returns null before initEditText has run.
        return editText != null ? editText.getText().toString() : null;
    }

    /**
     * Returns without doing anything if a load is already running, so a debounced query that
     * arrives during a load is not requested until the text changes again.
     */
    private void loadSuggestTagItem(final String searchWord) {

        if (loadSuggestionTask == null) {
            loadSuggestionTask = new HandyAsyncTaskRe(this, new HandyAsyncCommand() {

                TagSuggestContainer recentrySuggestList = null;

                @Override
                public boolean executeExceptionSafely() {

                    TagAPI api = new TagAPI();
                    // Requests suggestions for the encoded word. A null response is replaced by an
                    // empty container, which sends onResult to the clearing branch.
                    recentrySuggestList = api.getSuggestTags(searchWord);

                    if (recentrySuggestList == null) {
                        recentrySuggestList = new TagSuggestContainer();
                    }

                    return true;
                }

                @Override
                public void onResult(boolean result, Exception e) {

                    // Clears the guard so the next debounced query can start a load.
                    loadSuggestionTask = null;
                    if (recentrySuggestList != null && recentrySuggestList.size() > 0) {
                        suggestList = recentrySuggestList.getSuggestTagList();

                    } else {
                        suggestList.clear();
                    }

                    // Only a successful run records searchWord as searchStr, which the watcher
                    // compares against and the adapter highlights with, and sets the common
                    // background when there are rows.
                    if (result) {

                        if (suggestList != null && suggestList.size() > 0) {
                            setBackground(R.color.common_bg);
                        }
                        searchStr = searchWord;
                    }
                    adapter.notifyDataSetChanged();
                }
            });
            loadSuggestionTask.execute();
        }
    }

    /**
     * tagName is the URL-encoded input. The add button stays unclickable until one of the three
     * callbacks sets it back.
     */
    private void checkValidateTagName(final String tagName) {

        addBtn.setClickable(false);

        ProgressAsyncTaskRe task = new ErrorAwareProgressAsyncTaskRe(this, new DefaultAsyncCommand() {

            @Override
            public boolean executeExceptionSafely() {

                if (isSearchTag) {
                    NStatHelper.sendEvent("hpc_tag", "searchbutton");
                }

                TagAPI api = new TagAPI();
                // The boolean returned here is the validation result reported by the task.
                return api.getTagVaildate(tagName);
            }

            @Override
            public void onSucceeded() {

                InputMethodManagerHelper.hideIME(TagSuggestionActivity.this, editText);

                // The Tag is built from the raw edit text, not the encoded name that was
                // validated, and is marked non-primary.
                Tag tag = new Tag(getEditText(), false, null, null);
                if (true == isSearchTag) {
                    TagHomeResultFragmentActivity.startActivity(TagSuggestionActivity.this, tag.tagName);

                } else {
                    Intent intent = new Intent();
                    intent.putExtra(PARAM_SAVE_TAG, tag);
                    setResult(RESULT_SAVE_TAG, intent);
                }
                finish();

                addBtn.setClickable(true);
            }

            @Override
            public void onFailed() {

                super.onFailed();
                ToastUx.show(R.string.tag_not_validate);

                addBtn.setClickable(true);
            }

            @Override
            public void onException(Exception e, String errorMessage) {

                super.onException(e, errorMessage);
                addBtn.setClickable(true);
            }
        });
        task.execute();
    }

    private void setBackground(int resource) {

        listView.setBackgroundResource(resource);
    }

    class TextAdapter extends BaseAdapter {

        public TextAdapter() {

            super();
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // A recycled view is reused only if it already carries a ViewHolder.
            if (convertView == null || convertView.getTag() == null) {

                convertView = getLayoutInflater().inflate(R.layout.tag_suggestion_main_item, parent, false);
                holder = new ViewHolder();
                holder.tagText = (TextView) convertView.findViewById(R.id.tag_suggestion_text);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Tag data = suggestList.get(position);
            // Primary tags use a separate background selector.
            if (data.primary) {
                convertView.setBackgroundResource(R.drawable.selector_tag_suggestion_main_item_freq);
            } else {
                convertView.setBackgroundResource(R.drawable.selector_tag_suggestion_main_item);
            }

            holder.tagText.setText(applyTextColor(data.tagName));
            // Attaches the Tag so the item click listener can read it back from the row.
            holder.tagText.setTag(data);

            return convertView;
        }

        /**
         * Highlights the first case-insensitive match of the decoded query. For example, tag
         * "Coffee" with searchStr "cof" gives index 0, so characters 0 to 3 are colored.
         */
        private CharSequence applyTextColor(String str) {

            CharSequence ret = str;

            if (str != null && searchStr != null) {
                String text = str.toLowerCase();
                String searchText = decodeSearchStr(searchStr).toLowerCase();
                int index = text.indexOf(searchText);
                if (index >= 0) {

                    SpannableString styledText = new SpannableString(str);
                    styledText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.tag_suggestion_text_color_highlight)), index, index
                            + searchText.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    ret = new SpannedString(styledText);
                }
            }

            return ret;
        }

        class ViewHolder {

            TextView tagText;
        }

        public int getCount() {

            // Returns 0 when suggestList is null.
            return suggestList == null ? 0 : suggestList.size();
        }

        public Object getItem(int position) {

            return suggestList.get(position);
        }

        public long getItemId(int position) {

            return position;
        }
    }

    /**
     * The one-argument URLDecoder and URLEncoder use the platform default charset. Null or empty
     * input is returned unchanged.
     */
    private String decodeSearchStr(String query) {

        if (!TextUtils.isEmpty(query)) {
            return URLDecoder.decode(query);
        }

        return query;
    }

    private String encodeSearchStr(String query) {

        if (!TextUtils.isEmpty(query)) {
            return URLEncoder.encode(query);
        }

        return query;
    }

    public void onClickAddBtn(View v) {

        reflectResult();
    }

    // 엔터나 추가 버튼을 눌렀을 때 같은 처리를 한다.
    private void reflectResult() {

        // Empty input closes the screen without setting a result.
        if (TextUtils.isEmpty(getEditText())) {
            finish();

        } else {
            // The encoded text is what the server validates.
            checkValidateTagName(encodeSearchStr(getEditText()));
        }
    }

    public void onClickTagDelete(View v) {

        if (isSearchTag) {
            NStatHelper.sendEvent("hpc_tag", "clearbutton");
        }
        
        // Clearing the text runs the watcher's empty branch, which cancels loading and empties the
        // list.
        editText.setText(null);
    }
}
