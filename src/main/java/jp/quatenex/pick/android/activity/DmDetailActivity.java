/*
 * Shows one direct-message conversation with a single partner and lets the user send new messages
 * to that partner. On creation it reads the partner from the launching intent and builds the
 * pull-to-refresh list. It then starts a cache read whose completion releases a one-shot latch.
 * Each network fetch waits on that latch before returning, so fetched pages merge only after the
 * cached copy is in place. Fetched results go into curListContainer, which DmAdapter renders, and
 * set a modified flag that onStop uses to write the list back to the cache. Long-pressing a
 * message offers copy or share, and pressing back hands the first message or a deletion flag to
 * the caller.
 */
package jp.quatenex.pick.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import jp.quatenex.android.common.exception.InvalidStatusCodeException;
import jp.quatenex.android.common.helper.HandyAsyncCommand;
import jp.quatenex.common.android.login.LoginFacade;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.api.DmAPI;
import jp.quatenex.pick.android.asynchronous.ErrorAwareAsyncTask;
import jp.quatenex.pick.android.asynchronous.LatchHelper;
import jp.quatenex.pick.android.common.helper.DefaultTextWatcher;
import jp.quatenex.pick.android.constant.Base;
import jp.quatenex.pick.android.custom.ToastUx;
import jp.quatenex.pick.android.exception.ExceptionViewHelper;
import jp.quatenex.pick.android.fragmentactivity.MyFrameFragmentActivity;
import jp.quatenex.pick.android.helper.InputMethodManagerHelper;
import jp.quatenex.pick.android.helper.TitleHelper;
import jp.quatenex.pick.android.helper.cache.CacheProxy;
import jp.quatenex.pick.android.helper.image.FadeInOnUniqueImageLoadListener;
import jp.quatenex.pick.android.helper.list.DefaultOnRefreshListener;
import jp.quatenex.pick.android.helper.list.RefreshableListHelper;
import jp.quatenex.pick.android.imagefactory.ImageFactory;
import jp.quatenex.pick.android.model.container.ListContainer;
import jp.quatenex.pick.android.model.container.ListContainerSyncManager;
import jp.quatenex.pick.android.model.domain.ItemFactory;
import jp.quatenex.pick.android.model.domain.dm.DirectMessage;
import jp.quatenex.pick.android.model.type.LoadingType;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.android.redefinition.DatabaseAsyncTaskRe;
import jp.quatenex.pick.android.redefinition.ErrorAwareProgressAsyncTaskRe;
import jp.quatenex.pick.android.redefinition.HandyAsyncTaskRe;
import jp.quatenex.pick.android.redefinition.ProgressAsyncTaskRe;
import jp.quatenex.pick.android.util.DateUtils;
import jp.quatenex.pick.android.util.JapanStringUtils;
import jp.quatenex.pick.android.util.StringUtils;

/**
 * Keeps the state of one conversation: the hash and nick fields are filled by initUserInfo, and
 * the list container is shared by the loaders, the adapter and the back-press result.
 */
public class DmDetailActivity extends BaseActivity {

    /**
     * Empty rather than null when no user is logged in, so the equals check in getView can always
     * be called on it.
     */
    private String myHash = "";
    private String partnerNick = "";
    private String partnerHash = "";

    private DmAdapter adapter;
    /**
     * Single list shared by the cache loader, the network loader, the adapter and onBackPressed;
     * being final it is only ever copied or merged into, never replaced.
     */
    private final ListContainer<DirectMessage> curListContainer = new ListContainer<DirectMessage>();
    /**
     * One-shot latch with a count of one, created in onCreate and counted down by
     * loadListInCachePriority on each of its paths; once it is down, awaits in later fetches
     * return at once.
     */
    private CountDownLatch latch;
    /**
     * Non-null only while a background (non-progress) fetch is pending; loadDmList starts no other
     * such fetch until onResult sets it back to null.
     */
    private HandyAsyncTaskRe handyTask;
    /**
     * Stays empty when no user is logged in, which turns off both the cache read and the cache
     * write.
     */
    private String cacheKey = "";

    private FadeInOnUniqueImageLoadListener imageLoadListener;

    private EditText sendText;
    private ImageButton sendBtn;

    private static final CacheProxy.Category cacheCategory = CacheProxy.Category.DIRECT_MESSAGE_DETAIL;
    /**
     * Set after each successful network merge and cleared once the list is queued for the cache,
     * so onStop writes only a list that changed since the last save.
     */
    boolean modified = false;

    private static final String AREA_CODE = "nws_dmd";

    /**
     * Becomes true after any successful fetch, even one that returned no messages; onBackPressed
     * uses it to tell an empty conversation from one that never loaded.
     */
    boolean loadListSuccess = false;

    /**
     * Compared with the status code carried by InvalidStatusCodeException when sending fails; only
     * this code gets the not-mutually-following toast.
     */
    private static final int USER_FOLLOW_PROBLEM = 10300;

    /**
     * Combined as login user hash + this suffix + "_" + partner hash; for user hash "u1" and
     * partner hash "p9" the key is "u1_dmDetail_p9".
     */
    private static final String CACHE_KEY = "_dmDetail";

    /**
     * The "userhash" and "usernick" extras written here are the ones initUserInfo reads back.
     */
    public static void startActivity(Context context, String userNick, String userHash) {
        Intent intent = new Intent(context, DmDetailActivity.class);
        intent.putExtra("userhash", userHash);
        intent.putExtra("usernick", userNick);
        context.startActivity(intent);
    }

    /**
     * Same extras as startActivity; this variant lets the caller receive the result set in
     * onBackPressed.
     */
    public static void startActivityForResult(Activity activity, String userNick, String userHash, int requestCode) {
        Intent intent = new Intent(activity, DmDetailActivity.class);
        intent.putExtra("userhash", userHash);
        intent.putExtra("usernick", userNick);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dm_detail);

        // The latch must exist before loadListInCachePriority runs and before any fetch can await
        // it.
        latch = new CountDownLatch(1);
        imageLoadListener = new FadeInOnUniqueImageLoadListener(0, R.drawable.default_146,
                R.drawable.list_profile_box_120x120_default);

        // Order matters: initUserInfo sets partnerHash, which initCache needs for the key, and
        // initListView creates the adapter and list view that the cache loader's onSucceeded
        // updates.
        initUserInfo();
        initListView();
        initEditBox();
        initCache();
        loadListInCachePriority();
        TitleHelper.setTitleText(this, partnerNick);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart and onResume both request a load; if the first is still pending, the handyTask
        // guard in loadDmList makes the second call do nothing.
        loadDmList(0, LoadingType.ENTIRE_LOADING, 0, false);
    }

    @Override
    public void onRefreshWhenLoginSucceeded() {
        Base.LOG.debug("DmDetailActivity onLoginSucceeded");
        loadDmList(0, LoadingType.ENTIRE_LOADING, 0, false);
        super.onRefreshWhenLoginSucceeded();
    }

    @Override
    protected void onResume() {
        super.onResume();
        TitleHelper.initHeaderListenerForContainedActivity(this, listView, null);
        loadDmList(0, LoadingType.ENTIRE_LOADING, 0, false);
    }

    @Override
    protected void onStop() {
        // Queues the list for the cache each time the activity stops, but only when a fetch
        // changed it since the last save.
        saveListToCachePriority();
        super.onStop();
    }

    @Override
    protected void restore() {
        // The adapter is null until initListView has run.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRefreshByMenu() {
        loadDmList(0, LoadingType.ENTIRE_LOADING, 0, false);
    }

    public void initUserInfo() {
        myHash = LoginFacade.getUserHash();
        if (myHash == null) //ユーザーがログインしていない場合
            myHash = "";

        // Reads the extras written by startActivity or startActivityForResult.
        partnerHash = getIntent().getStringExtra("userhash");
        partnerNick = getIntent().getStringExtra("usernick");
        Base.LOG.debug("DmDetailActivity hash:" + partnerHash + " nick:" + partnerNick);
    }

    private void initCache() {
        // Uses LoginFacade's hash directly rather than myHash, and sets the key only when
        // isLogined reports a login.
        if (LoginFacade.isLogined()) {
            cacheKey = LoginFacade.getUserHash() + CACHE_KEY + "_" + partnerHash;
        }
    }

    public void initListView() {

        listView = RefreshableListHelper.getRefreshableListView(this);
        listView.setOnRefreshListener(new DefaultOnRefreshListener(this) {

            @Override
            public void onHeaderRefresh() {
                NStatHelper.sendEvent(AREA_CODE, "refresh");
                // A pull-down refresh clears the image listener's URL set before reloading.
                if (imageLoadListener != null) {
                    imageLoadListener.clearUrlSet();
                }
                // A full reload asks for the top page with lastId 0 and merges it at the top of
                // the existing list.
                loadDmList(0, LoadingType.ENTIRE_LOADING, 0, false);
            }

            @Override
            public void onFooterRefresh() {
                NStatHelper.sendEvent(AREA_CODE, "viewmore");
                // Paging needs a cursor, so nothing is fetched while the list is empty; otherwise
                // the last item's id is passed as lastId.
                if (curListContainer.size() > 0) {
                    loadDmList(curListContainer.getLastId(), LoadingType.MORE_LOADING, 0, false);
                }
            }

            @Override
            public void onEmptyList() {
                ExceptionViewHelper.showView(listView, ExceptionViewHelper.ViewType.EMPTY_DM_DETAIL);
            }

        });
        adapter = new DmAdapter();
        listView.setAdapter(adapter);
        // The factory is set before any cache copy or merge fills the container.
        curListContainer.setItemFactory(new ItemFactory.DmFactory());

        listView.setDividerHeight(0);
        TitleHelper.initListLayout(this, listView);
    }

    public void initEditBox() {
        sendBtn = (ImageButton) findViewById(R.id.send_button);
        sendText = (EditText) findViewById(R.id.send_edit);
        // Re-evaluates the send button on every text change.
        sendText.addTextChangedListener(new DefaultTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                refreshSendBtn();
            }
        });
        sendText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) NStatHelper.sendEvent(AREA_CODE, "inputform");
            }});
        InputMethodManagerHelper.hideIME(this, sendText); //起動時にソフトキーボード出さない

        // Sets the button's initial state, since the field starts empty.
        refreshSendBtn();

    }

    /**
     * Shows the limit toast whenever the text is at or over LIMIT_TEXT_MAX_LENGTH, so at 300
     * characters each further change shows it again; the button is enabled only when
     * JapanStringUtils.isNotBlank accepts the text.
     */
    private void refreshSendBtn() {
        String msg = sendText.getText().toString();
        if (msg.length() >= LIMIT_TEXT_MAX_LENGTH) {
            ToastUx.show(String.format(Locale.US, getString(R.string.dm_message_limit), LIMIT_TEXT_MAX_LENGTH));
        }
        sendBtn.setEnabled(JapanStringUtils.isNotBlank(msg));
    }

    public void onClickSendBtn(View v) {
        NStatHelper.sendEvent(AREA_CODE, "sendbutton");
        sendMessage();
    }

    public void sendMessage() {

        final String msg = sendText.getText().toString();

        // Nothing happens unless StringUtils.validateText accepts the text.
        if ( StringUtils.validateText(msg) ) {

            // Because the field is cleared before the request starts, a failed send leaves the
            // typed text gone.
            sendText.setText(""); //先にテキストを空にしておく

            InputMethodManagerHelper.hideIME(this, sendText);

            // Runs as a progress task rather than through handyTask, so a pending list fetch does
            // not block sending.
            ProgressAsyncTaskRe progressTask = new ErrorAwareProgressAsyncTaskRe(this, new HandyAsyncCommand() {

                @Override
                public boolean executeExceptionSafely() {
                    Base.LOG.debug("sendDm hash:" + partnerHash + " msg:" + msg);
                    new DmAPI().sendDm(partnerHash, msg);
                    return true;
                }

                @Override
                public void onResult(boolean result, Exception e) {
                    if (result) {
                        // After a successful send the list reloads with progressSync true, which
                        // goes through a progress task and bypasses the handyTask guard, so the
                        // reload runs even while a background fetch is pending.
                        loadDmList(0, LoadingType.ENTIRE_LOADING, 0, true);
                    } else {
                        Base.LOG.warn("sendDm fail", e);
                        // Status-code failures other than USER_FOLLOW_PROBLEM show no toast; any
                        // other exception gets the generic error toast.
                        if(e instanceof InvalidStatusCodeException) {
                            // 相互フォローでない場合のみトーストを表示する
                            InvalidStatusCodeException ise = (InvalidStatusCodeException)e;
                            if(ise.actualCode == USER_FOLLOW_PROBLEM) {
                                ToastUx.show(R.string.exception_not_mutually_following);
                            }
                        }
                        else {
                            ToastUx.showExceptionError(e);
                        }
                    }
                }
            });

            progressTask.execute();

        }

    }

    /**
     * Reads the cached conversation on a database task and copies it in; the latch is counted down
     * on every outcome, so waiting fetches are never held by a missing or empty cache.
     */
    public void loadListInCachePriority() {

        if (cacheKey.length() <= 0) {
            latch.countDown();
            return;
        }

        DatabaseAsyncTaskRe dbTask = new DatabaseAsyncTaskRe() {

            ListContainer<DirectMessage> cachedListContainer;

            @Override
            protected boolean executeDbWork() {
                cachedListContainer = (ListContainer<DirectMessage>) getCacheProxy().getFromCache(cacheCategory, cacheKey);
                // An empty cached list counts as failure, so onFailed runs and the current list is
                // left untouched.
                return cachedListContainer != null && cachedListContainer.size() > 0;
            }

            @Override
            protected void onSucceeded() {
                Base.LOG.debug("DmDetailActivity cacheListContainer size=" + cachedListContainer.size() );

                // The copy happens before the countdown below, so a fetch waiting on the latch
                // merges only after the cached items are in.
                curListContainer.copy(cachedListContainer);
                adapter.notifyDataSetChanged();

                listView.notifyShowListCompleted();
                
                // Shows the paging footer only when the cached container reports more items.
                listView.setLoadingFooterView(curListContainer.hasNext);

                ExceptionViewHelper.showError(listView, ExceptionViewHelper.ViewType.EMPTY_DM_DETAIL, null, curListContainer.size() == 0);
                latch.countDown();
            }

            @Override
            protected void onFailed() {
                latch.countDown();
            }

        };

        dbTask.execute();

    }

    public void saveListToCachePriority() {
        // Queues the copy returned by ListContainerSyncManager.truncateList, and resets modified
        // only after queuing.
        if (modified && cacheKey.length() > 0) {
            getCacheProxy().putInQueue(cacheCategory, cacheKey, ListContainerSyncManager.truncateList(curListContainer));
            Base.LOG.debug("saveListToCachePriority");
            modified = false;
        }
    }

    /**
     * lastId 0 with ENTIRE_LOADING fetches the top page, and a list's last id with MORE_LOADING
     * fetches the page after it. progressSync true runs under a progress task and always starts;
     * false runs as handyTask and is dropped while one is already pending.
     */
    public void loadDmList(final long lastId, final LoadingType loadingType, int position, final boolean progressSync) {

        // The full loading view appears only when there is nothing to show yet; otherwise the
        // existing rows stay visible during the fetch.
        if (curListContainer == null || curListContainer.size() == 0) {
            ExceptionViewHelper.showLoadingView(listView);
        }

        HandyAsyncCommand command = new HandyAsyncCommand() {
            ListContainer<DirectMessage> lastListContainer;

            public boolean executeExceptionSafely() {

                Base.LOG.debug("getEachUserDmList hash:" + partnerHash + " lastId:" + lastId);

                // The await sits in finally, so the task waits for the cache read even when the
                // API call throws.
                try {
                    lastListContainer = new DmAPI().getEachUserDmList(partnerHash, lastId);
                } finally {
                    LatchHelper.awaitSafely(latch); //キャッシュの読み込み完了を待つ。
                }

                return true;
            }

            public void onResult(boolean result, Exception e) {
                // Cleared first so that a new background fetch can start once this one has
                // reported back.
                handyTask = null;
                // Both refresh indicators are closed, whichever one started the load.
                listView.onHeaderRefreshComplete();
                listView.onFooterRefreshComplete();

                if (result) {
                    // The loading type picks how the fetched page is merged into the shared
                    // container: mergeUniqueTopMore for full loads, mergeMore for paging.
                    switch (loadingType) {
                    case ENTIRE_LOADING:
                        curListContainer.mergeUniqueTopMore(lastListContainer);                        
                        break;
                    case MORE_LOADING:
                        curListContainer.mergeMore(lastListContainer);
                        break;
                    }
                    listView.setLoadingFooterView(curListContainer.hasNext);
                    // Marks the list for the onStop cache write.
                    modified = true;
                    loadListSuccess = true;
                } else {
                    Base.LOG.warn("getEachUserDmList result false ", e);
                }

                // The adapter is refreshed on failure too, and showError is given the exception
                // and whether the list is empty.
                adapter.notifyDataSetChanged();

                listView.notifyShowListCompleted();

                ExceptionViewHelper.showError(listView, ExceptionViewHelper.ViewType.EMPTY_DM_DETAIL, e,
                        curListContainer.size() == 0);
            }
        };

        if (progressSync) {
            ProgressAsyncTaskRe progressTask = new ErrorAwareProgressAsyncTaskRe(this, command);
            progressTask.execute();
        } else {
            if (handyTask == null) {
                // The third argument tells the task whether rows are already shown.
                handyTask = new ErrorAwareAsyncTask(this, command, curListContainer.size() > 0);
                handyTask.execute();
            }

        }
    }

    /**
     * Each inflated row holds both the partner views and the own views; getView shows one group
     * and hides the other for each message.
     */
    private static final class ViewHolder {
        ViewGroup partnerLayout;
        ViewGroup partnerMessageLayout;
        ImageView partnerProfile;
        TextView partnerNick;
        TextView partnerMsg;
        TextView partnerDate;
        ViewGroup myLayout;
        ViewGroup myMessageLayout;
        ImageView myProfile;
        TextView myNick;
        TextView myMsg;
        TextView myDate;
    }

    /**
     * Character count at which refreshSendBtn starts showing the limit toast; the same number is
     * formatted into that toast.
     */
    private static final int LIMIT_TEXT_MAX_LENGTH = 300;

    /**
     * Registered on both message bubbles; the text view is looked up by the partner id first and
     * by the own id when that returns null. A view that is not a ViewGroup returns false, leaving
     * the long click unhandled.
     */
    private final View.OnLongClickListener messageLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            boolean handled = false;
            if(v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                TextView textView = (TextView) vg.findViewById(R.id.dm_partner_msg);
                if (textView == null) {
                    textView = (TextView) vg.findViewById(R.id.dm_my_msg);
                }
                popupContentDialog(textView);
                handled = true;
            }
            return handled;
        }
        
    };

    /**
     * Opens a two-item dialog only for non-empty text and highlights the TextView while it is
     * open; the highlight is removed after either choice or a cancel.
     */
    private void popupContentDialog (final TextView textView) {
        final CharSequence text = textView.getText();

        if (text != null && text.length() > 0) {
            final Context context = getApplicationContext();

            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which is the index into charsItems: 0 is copy, 1 is share.
                    switch(which) {
                    case 0: //テキストコピーの時
                        ClipboardManager clipboard = (ClipboardManager)context.getSystemService(CLIPBOARD_SERVICE);
                        if (clipboard != null) {
                            try {
                                clipboard.setText(text);
                                Toast.makeText(DmDetailActivity.this, 
                                                context.getString(R.string.copy_complete_post),
                                                Toast.LENGTH_SHORT).show();
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case 1://共有する
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        // NEW_TASK is added to the share intent's existing flags.
                        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                        startActivity(intent);
                        break;
                    default:
                        break;
                    }
                    // Removes the highlight set just before the dialog was shown.
                    textView.setBackgroundResource(0);
                }
                
            };

            final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    textView.setBackgroundResource(0);
                }
                
            };
            
            // The order must match the case indices in clickListener.
            final CharSequence[] charsItems = {
                    context.getString(R.string.text_copy),
                    context.getString(R.string.share)
            };
            
            // ダイアログの表示
            textView.setBackgroundResource(R.drawable.name_pressed);
            AlertDialog dialog = new AlertDialog.Builder(this)
                .setItems(charsItems, clickListener)
                .setOnCancelListener(cancelListener)
                .setCancelable(true)
                .create();
            dialog.show();
        }


    }

    /**
     * Renders curListContainer directly, so every change to the container must be followed by
     * notifyDataSetChanged, as the loaders do.
     */
    public class DmAdapter extends BaseAdapter {

        HashSet<ImageView> imageViewSet = new HashSet<ImageView>();

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            DirectMessage dm = curListContainer.get(position);
            // Folded items get a newly built folded view each time rather than a recycled one.
            if (RefreshableListHelper.isFoldedItem(dm.itemType)) {
                convertView = RefreshableListHelper.getFoldedView(getLayoutInflater(), parent, dm.itemType); 
                RefreshableListHelper.setFoldedViewTopMargin(convertView, false);  
                
            } else {
                ViewHolder viewHolder = null;
                // A recycled view without a ViewHolder tag is replaced by a newly inflated row.
                if (null == convertView || null == convertView.getTag()) {
                    convertView = getLayoutInflater().inflate(R.layout.dm_detail_item, parent, false);

                    viewHolder = new ViewHolder();
                    // Partner Views
                    viewHolder.partnerLayout = (ViewGroup) convertView.findViewById(R.id.dm_partner_layout);
                    viewHolder.partnerMessageLayout = (ViewGroup) convertView.findViewById(R.id.partner_message_layout);
                    viewHolder.partnerProfile = (ImageView) convertView.findViewById(R.id.dm_partner_profile);
                    viewHolder.partnerNick = (TextView) convertView.findViewById(R.id.dm_partner_nick);
                    viewHolder.partnerMsg = (TextView) convertView.findViewById(R.id.dm_partner_msg);
                    viewHolder.partnerDate = (TextView) convertView.findViewById(R.id.dm_partner_time);
                    // My Views
                    viewHolder.myLayout = (ViewGroup) convertView.findViewById(R.id.dm_my_layout);
                    viewHolder.myMessageLayout = (ViewGroup) convertView.findViewById(R.id.my_message_layout);
                    viewHolder.myProfile = (ImageView) convertView.findViewById(R.id.dm_my_profile);
                    viewHolder.myNick = (TextView) convertView.findViewById(R.id.dm_my_nick);
                    viewHolder.myMsg = (TextView) convertView.findViewById(R.id.dm_my_msg);
                    viewHolder.myDate = (TextView) convertView.findViewById(R.id.dm_my_time);
                    convertView.setTag(viewHolder);

                    imageViewSet.add(viewHolder.partnerProfile);
                    imageViewSet.add(viewHolder.myProfile);
                    // Message Popup
                    viewHolder.partnerMessageLayout.setOnLongClickListener(messageLongClickListener);
                    viewHolder.myMessageLayout.setOnLongClickListener(messageLongClickListener);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }

                // Both sides use the same dimension, so the thumbnail URL asks for a square image.
                int thumbWidth = getResources().getDimensionPixelSize(R.dimen.profile_thumbnail);
                int thumbHeight = getResources().getDimensionPixelSize(R.dimen.profile_thumbnail);

                // When no user is logged in myHash is empty, so messages show on the partner side
                // unless their sender hash is also empty.
                if (myHash.equals(dm.userHash)) { //自分が送った側の場合
                    viewHolder.myLayout.setVisibility(View.VISIBLE);
                    viewHolder.partnerLayout.setVisibility(View.GONE);
                    ImageFactory.loadImageSmall(DmDetailActivity.this.hashCode(), dm.getInitSenderThumbURL(thumbWidth, thumbHeight),
                                               viewHolder.myProfile, imageLoadListener);
                    viewHolder.myNick.setText(dm.userNick);                    
                    viewHolder.myMsg.setText(dm.messageText);
                    viewHolder.myDate.setText(DateUtils.getDateString(dm.created));
                    // Stores the message on the profile image so onClickMyProfile can read it
                    // back.
                    viewHolder.myProfile.setTag(dm);
                } else {
                    viewHolder.myLayout.setVisibility(View.GONE);
                    viewHolder.partnerLayout.setVisibility(View.VISIBLE);
                    ImageFactory.loadImageSmall(DmDetailActivity.this.hashCode(), dm.getInitSenderThumbURL(thumbWidth, thumbHeight),
                                               viewHolder.partnerProfile, imageLoadListener);
                    viewHolder.partnerNick.setText(dm.userNick);
                    viewHolder.partnerMsg.setText(dm.messageText);
                    viewHolder.partnerDate.setText(DateUtils.getDateString(dm.created));
                    // Stores the message on the profile image so onClickPartnerProfile can read it
                    // back.
                    viewHolder.partnerProfile.setTag(dm);
                }

            }

            return convertView;
        }

        @Override
        public final int getCount() {
            return curListContainer.size();
        }

        @Override
        public final Object getItem(int position) {
            return curListContainer.get(position);
        }

        @Override
        public final long getItemId(int position) {
            // Ids are row positions, so an item's id changes when new items are merged in above
            // it.
            return position;
        }

    }

    /**
     * Does nothing when the view carries no message tag; otherwise opens the partner profile, with
     * hash and nick taken from the message relative to myHash.
     */
    public void onClickPartnerProfile(View view) {
        DirectMessage dm = (DirectMessage) view.getTag();
        if (dm != null) {
            NStatHelper.sendEvent(AREA_CODE, "userthumbnail");
            MyFrameFragmentActivity.startActivity(this, dm.getPartnerHash(myHash), dm.getPartnerNick(myHash),
                    dm.coverSkinType, dm.coverHomeSkinType);
        }
    }

    /**
     * Same as onClickPartnerProfile but opens the logged-in user's own profile using myHash.
     */
    public void onClickMyProfile(View view) {
        DirectMessage dm = (DirectMessage) view.getTag();
        if (dm != null) {
            NStatHelper.sendEvent(AREA_CODE, "mythumbnail");
            MyFrameFragmentActivity.startActivity(this, myHash, dm.getMyNick(myHash),
                    dm.coverSkinType, dm.coverHomeSkinType);
        }
    }

    @Override
    public void onBackPressed() {
        NStatHelper.sendEvent(AREA_CODE, "backbutton");

        // A non-empty list returns its first message with DELETE false. An empty list after a
        // successful load returns DELETE true with the partner hash. If no load ever succeeded,
        // the result is RESULT_CANCELED.
        if ( curListContainer.size() > 0 ) {
            DirectMessage dm = curListContainer.get(0);
            Intent intent = new Intent();
            intent.putExtra("DELETE", false);
            intent.putExtra("DM", dm);
            setResult(RESULT_OK, intent);
        }
        else if(true == loadListSuccess) {
            Intent intent = new Intent();
            intent.putExtra("DELETE", true);
            intent.putExtra("PARTNER_HASH", partnerHash);
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_CANCELED);
        }
        super.onBackPressed();
    }

}
