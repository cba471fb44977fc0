/*
 * Shows a user's cover messages in a refreshable list, loading pages of 30 from CoverAPI in async
 * tasks. onCreate reads the extras that buildIntent wrote, offers the input row and delete
 * listener only to the logged-in owner, then starts the first load. messageContainer holds the
 * loaded messages and rowContainer holds what the adapter draws; every load, post and delete
 * changes the first and then calls buildRows to regenerate the second. A successful post or delete
 * sets changed, and only then does onBackPressed hand back the newest message text.
 */
package jp.quatenex.pick.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.text.SimpleDateFormat;
import java.util.Locale;

import jp.quatenex.android.common.helper.HandyAsyncCommand;
import jp.quatenex.common.android.login.LoginFacade;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.adapter.MyCoverMessageAdapter;
import jp.quatenex.pick.android.api.CoverAPI;
import jp.quatenex.pick.android.asynchronous.ErrorAwareAsyncTask;
import jp.quatenex.pick.android.constant.SkinType;
import jp.quatenex.pick.android.helper.TitleHelper;
import jp.quatenex.pick.android.helper.image.FadeInOnUniqueImageLoadListener;
import jp.quatenex.pick.android.helper.list.DefaultOnRefreshListener;
import jp.quatenex.pick.android.helper.list.RefreshableListHelper;
import jp.quatenex.pick.android.imagefactory.ImageFactory;
import jp.quatenex.pick.android.model.container.CoverMessageListContainer;
import jp.quatenex.pick.android.model.container.ListContainer;
import jp.quatenex.pick.android.model.domain.cover.UserCoverMessage;
import jp.quatenex.pick.android.redefinition.ErrorAwareProgressAsyncTaskRe;
import jp.quatenex.pick.android.util.StringUtils;

/**
 * A user's cover messages, newest first, grouped under month separators. On one's own page a
 * message can be written (it becomes the cover's message) and deleted by a long press. The last
 * message goes back to the caller as "lastCoverMesage".
 */
public class MyCoverMessageActivity extends BaseActivity {
    private static final String AREA_CODE = "cvm";
    /**
     * Page size asked of CoverAPI on each load.
     */
    private static final int LIST_SIZE = 30;

    private String userHash;
    private String userNick;
    private String imageUrl;
    /**
     * When set and a nick exists, the nick becomes the title instead of the hint string.
     */
    private boolean fromHome;

    /** messages with month separator rows between them, as the adapter shows them */
    private final ListContainer<UserCoverMessage> rowContainer = new ListContainer<UserCoverMessage>();
    /** the messages as loaded */
    private final ListContainer<UserCoverMessage> messageContainer = new ListContainer<UserCoverMessage>();
    private MyCoverMessageAdapter adapter;
    private EditText inputEdit;
    /**
     * The running load, or null; loadMessages starts nothing while it is set, and its onResult
     * clears it.
     */
    private ErrorAwareAsyncTask task;
    /**
     * Set only by a successful post or delete, and read by onBackPressed.
     */
    private boolean changed = false;

    public static void startActivity(Context context, String userHash, String userNick, String imageUrl, String coverSkinType, boolean fromHome) {
        context.startActivity(buildIntent(context, userHash, userNick, imageUrl, coverSkinType, fromHome));
    }

    /**
     * Use this form to receive RESULT_OK with lastCoverMesage after the list changed.
     */
    public static void startActivityForResult(Activity owner, int requestCode, String userHash, String userNick, String imageUrl, String coverSkinType, boolean fromHome) {
        owner.startActivityForResult(buildIntent(owner, userHash, userNick, imageUrl, coverSkinType, fromHome), requestCode);
    }

    /**
     * onCreate reads these extras back under the same keys.
     */
    private static Intent buildIntent(Context context, String userHash, String userNick, String imageUrl, String coverSkinType, boolean fromHome) {
        Intent intent = new Intent(context, MyCoverMessageActivity.class);
        intent.putExtra("userHash", userHash);
        intent.putExtra("userNick", userNick);
        intent.putExtra("imageUrl", imageUrl);
        intent.putExtra("coverSkinType", coverSkinType);
        intent.putExtra("fromHome", fromHome);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_message_main);
        Intent intent = getIntent();
        userHash = intent.getStringExtra("userHash");
        userNick = intent.getStringExtra("userNick");
        imageUrl = intent.getStringExtra("imageUrl");
        fromHome = intent.getBooleanExtra("fromHome", false);
        String coverSkinType = intent.getStringExtra("coverSkinType");
        // With no skin type, the title background stays as the layout sets it.
        if (coverSkinType != null) {
            TitleHelper.setTitleBackground(this, SkinType.getCoverSkin(coverSkinType).titleBackGroundResId);
        }
        // The title is the nick only when opened from home with a nick; otherwise it is the hint
        // string.
        TitleHelper.setTitleText(this, fromHome && userNick != null ? userNick : getString(R.string.cover_message_hint));

        // A blank url leaves the thumbnail view as the layout has it.
        if (StringUtils.isNotBlank(imageUrl)) {
            ImageFactory.loadImageSmall(hashCode(), imageUrl, (ImageView) findViewById(R.id.my_message_thumbnail),
                    new FadeInOnUniqueImageLoadListener(0, R.drawable.default_146));
        }

        // Only the logged-in user's own page gets the input row and the delete listener; everyone
        // else sees a read-only list.
        boolean mine = LoginFacade.isLoginedUser(userHash);
        findViewById(R.id.my_message_input_layout).setVisibility(mine ? View.VISIBLE : View.GONE);
        inputEdit = (EditText) findViewById(R.id.my_message_input_edit);
        findViewById(R.id.my_message_input_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postMessage();
            }
        });

        listView = RefreshableListHelper.getRefreshableListView(this);
        listView.setOnRefreshListener(onRefreshListener);
        adapter = new MyCoverMessageAdapter(this, rowContainer, AREA_CODE);
        if (mine) {
            adapter.setOnMyCoverMessageListener(new MyCoverMessageAdapter.OnMyCoverMessageListener() {
                @Override
                public void onMessageSelect(View view, UserCoverMessage message) {
                    confirmDelete(message);
                }
            });
        }
        listView.setAdapter(adapter);
        // Runs after listView and adapter exist, because onResult uses both.
        loadMessages(0);
    }

    private final DefaultOnRefreshListener onRefreshListener = new DefaultOnRefreshListener(this) {
        @Override
        public void onHeaderRefresh() {
            loadMessages(0);
        }

        @Override
        public void onFooterRefresh() {
            // The footer asks for the page after the last loaded id, and onResult appends it.
            loadMessages(messageContainer.getLastId());
        }

        // An empty list triggers no load.
        @Override
        public void onEmptyList() {
        }
    };

    @Override
    protected void restore() {
        // Redraws the rows already held, without fetching.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onRefreshByMenu() {
        loadMessages(0);
    }

    @Override
    public void onBackPressed() {
        // With no change no result is set, so a caller that used startActivityForResult gets the
        // default cancelled result.
        if (changed) {
            Intent intent = new Intent();
            // Index 0 is the newest message, since posts are inserted there; an empty list returns
            // an empty string.
            intent.putExtra("lastCoverMesage", messageContainer.size() > 0 ? messageContainer.get(0).message : "");
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    /** A lastId of 0 loads from the newest message, otherwise the page after lastId. */
    private void loadMessages(final long lastId) {
        // A request made while a load runs is dropped, e.g. a footer pull during the first load
        // does nothing.
        if (task != null) {
            return;
        }
        task = new ErrorAwareAsyncTask(this, new HandyAsyncCommand() {
            CoverMessageListContainer<UserCoverMessage> container;

            @Override
            public boolean executeExceptionSafely() {
                container = new CoverAPI().getCoverMessageList(userHash, lastId, LIST_SIZE);
                // A null container counts as failure, and the lists stay untouched.
                return container != null;
            }

            @Override
            public void onResult(boolean result, Exception exception) {
                // Cleared first so that the next refresh can start; both refresh indicators end
                // whatever the outcome.
                task = null;
                listView.onHeaderRefreshComplete();
                listView.onFooterRefreshComplete();
                if (result) {
                    // A reload from the newest replaces the messages, while a footer page is
                    // appended to them.
                    if (lastId == 0) {
                        messageContainer.clear();
                    }
                    messageContainer.list.addAll(container.list);
                    // hasNext follows the last page loaded.
                    messageContainer.hasNext = container.hasNext;
                    buildRows();
                }
            }
        }, messageContainer.size() > 0);
        task.execute();
    }

    /** Puts a month separator before the first message of each month. */
    private void buildRows() {
        // Rows are rebuilt from scratch each time, so separators never double up.
        rowContainer.clear();
        // Equal year-month keys mean the same month: two messages from one month share a
        // separator, and a message from the month before gets a new one.
        SimpleDateFormat monthFormat = new SimpleDateFormat("yyyyMM", Locale.US);
        String lastMonth = null;
        for (UserCoverMessage message : messageContainer.list) {
            // A message with no created date gets no separator and leaves lastMonth as it was.
            if (message.created != null) {
                String month = monthFormat.format(message.created);
                if (!month.equals(lastMonth)) {
                    UserCoverMessage separator = new UserCoverMessage();
                    separator.viewType = UserCoverMessage.ViewType.VIEW_SEPARATOR;
                    // The separator row carries the date of its month's first message.
                    separator.month = message.created;
                    rowContainer.add(separator);
                    lastMonth = month;
                }
            }
            rowContainer.add(message);
        }
        adapter.notifyDataSetChanged();
    }

    private void postMessage() {
        final String text = inputEdit.getText().toString().trim();
        // Blank or whitespace-only input sends nothing.
        if (StringUtils.isBlank(text)) {
            return;
        }
        new ErrorAwareProgressAsyncTaskRe(this, new HandyAsyncCommand() {
            UserCoverMessage posted;

            @Override
            public boolean executeExceptionSafely() {
                posted = new CoverAPI().postCoverMessage(text);
                return posted != null;
            }

            @Override
            public void onResult(boolean result, Exception exception) {
                if (result) {
                    changed = true;
                    inputEdit.setText("");
                    // newAdded marks the row for the adapter; inserting at 0 keeps it as the
                    // newest, which onBackPressed returns.
                    posted.newAdded = true;
                    messageContainer.add(0, posted);
                    buildRows();
                }
            }
        }).execute();
    }

    private void confirmDelete(final UserCoverMessage message) {
        // Asks first, showing the message text; cancel only closes the dialog.
        new AlertDialog.Builder(this)
                .setMessage(message.message)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new ErrorAwareAsyncTask(MyCoverMessageActivity.this, new HandyAsyncCommand() {
                            @Override
                            public boolean executeExceptionSafely() {
                                // The API's boolean is the result; on false the list stays as it
                                // was.
                                return new CoverAPI().deleteCoverMessage(message.id);
                            }

                            @Override
                            public void onResult(boolean result, Exception exception) {
                                if (result) {
                                    changed = true;
                                    // Removes the same object that was passed to the dialog;
                                    // buildRows then also drops its separator if no other message
                                    // of that month remains.
                                    messageContainer.list.remove(message);
                                    buildRows();
                                }
                            }
                        }).execute();
                    }
                }).show();
    }
}
