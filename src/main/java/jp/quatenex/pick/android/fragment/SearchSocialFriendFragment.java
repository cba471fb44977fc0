/*
 * Shows a social network's friend list for the Facebook or Twitter tab named in the fragment
 * arguments, and first leads the user through linking that account and making the linked
 * information public. On start it shows a loading placeholder, waits briefly, then asks the host
 * SearchFriendFragmentActivity for a SocialService; a connected service is confirmed through
 * SocialHelper.registerConfirm, whose listener sets isSocialRegistered and starts refreshList.
 * refreshList and moreList share one currentTask slot, so only one list request runs at a time,
 * and they fill currentPageContainer, whose list feeds the adapter. Register, info-open, loading
 * and empty states are all drawn inside the list by ExceptionViewHelper instead of separate
 * screens.
 */
package jp.quatenex.pick.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.android.common.helper.HandyAsyncCommand;
import jp.quatenex.common.share.constant.SocialType;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.adapter.SearchSocialFriendAdapter;
import jp.quatenex.pick.android.api.SocialAPI;
import jp.quatenex.pick.android.asynchronous.ErrorAwareAsyncTask;
import jp.quatenex.pick.android.constant.Base;
import jp.quatenex.pick.android.constant.ErrorCode;
import jp.quatenex.pick.android.constant.SnsType;
import jp.quatenex.pick.android.dialogfragment.AlertDialogFragment;
import jp.quatenex.pick.android.dialogfragment.SocialInviteDialogFragment;
import jp.quatenex.pick.android.exception.ExceptionViewHelper;
import jp.quatenex.pick.android.fragmentactivity.BaseFragmentActivity;
import jp.quatenex.pick.android.fragmentactivity.MyFrameFragmentActivity;
import jp.quatenex.pick.android.fragmentactivity.SearchFriendFragmentActivity;
import jp.quatenex.pick.android.helper.SocialHelper;
import jp.quatenex.pick.android.helper.TitleHelper;
import jp.quatenex.pick.android.helper.list.DefaultOnRefreshListener;
import jp.quatenex.pick.android.helper.list.RefreshableListHelper;
import jp.quatenex.pick.android.model.container.PageableListContainer;
import jp.quatenex.pick.android.model.container.SocialPageableListContainer;
import jp.quatenex.pick.android.model.domain.profile.UserProfile;
import jp.quatenex.pick.android.model.domain.social.SocialConfirm;
import jp.quatenex.pick.android.model.domain.social.SocialFriend;
import jp.quatenex.pick.android.redefinition.HandyAsyncTaskRe;
import jp.quatenex.pick.android.share.model.SocialService;

public class SearchSocialFriendFragment extends jp.quatenex.pick.android.fragment.BaseFragment {
    /**
     * Delay in milliseconds before delayedHeaderListComplete and delayedFooterListComplete end the
     * pull-refresh spinner.
     */
    private final static int DELAYED_COMPLETE_TIME = 200;
    /**
     * Delay in milliseconds between onInitialize and the first checkExistToken call.
     */
    private final static int DELAYED_CHECK_TOKEN_TIME = 300;
    /**
     * Stays null on the Facebook tab (see onInitialize), so every visibility change on it is
     * null-guarded.
     */
    protected ViewGroup bottomToolbarLayout;
    /**
     * Tab read from the "type" argument; initParam derives snsType and socialType from it, and
     * both stay null for any tab other than FACEBOOK or TWITTER.
     */
    protected SearchFriendFragmentActivity.TabType listType;
    protected SnsType snsType;
    protected SocialType socialType;
    
    /**
     * Holds every page loaded so far; refreshList replaces its contents with copy, moreList
     * appends with mergeMore, and the adapter is handed its list after each change.
     */
    protected final PageableListContainer<SocialFriend> currentPageContainer = new PageableListContainer<SocialFriend>();
    protected SearchSocialFriendAdapter adapter = null;
    
    /**
     * Non-null while a list request is running; refreshList and moreList return at once while it
     * is set, and each onResult clears it first.
     */
    protected HandyAsyncTaskRe currentTask = null;
    
    /**
     * Set only by the register listener's onSucceed; tryShowCheckView reads it to decide whether
     * to show the register prompt instead of loading.
     */
    protected boolean isSocialRegistered = false;
    /**
     * Reads the stored "information opened" flag for this network from SocialHelper rather than
     * asking the server.
     */
    private boolean isInfoOpened() {
        return SocialHelper.getSocialOpened(getActivity(), snsType);
    }
    /**
     * Set once a connected service is found (checkExistToken or checkTryToken); reset to null on
     * an authentication failure, after which refreshList and moreList only finish the refresh
     * animation.
     */
    protected SocialService socialService = null;
    private String registerMessage = null;
    
    /**
     * Receives the outcome of SocialHelper.registerConfirm; both the confirm and the overwrite
     * success paths end in onSucceed, so the registered flag is set in one place.
     */
    private SocialHelper.OnRegisterResultListener onRegisterResultListener = new SocialHelper.OnRegisterResultListener() {
        @Override
        public void onConfirmSucceed(SocialConfirm socialConfirm) {
            onSucceed(socialConfirm);
        }
        
        @Override
        public void onConfirmFail(Exception error) {
            // The callback is asynchronous, so the fragment may already be detached; views and
            // resources are not touched then.
            if (false == isAdded()) {
                return;
            }
            if (null != bottomToolbarLayout) {
                bottomToolbarLayout.setVisibility(View.GONE);
            }
            
            // Shows the register prompt with the error, using the network name for both text slots
            // and wiring the register button to checkTryToken.
            ExceptionViewHelper.showError(listView,
                    ExceptionViewHelper.ViewType.EXCEPTION_SHARE_REG_CONFIRM, 
                    new CharSequence[] { getRegisterMessage(), getRegisterMessage() },
                    new View.OnClickListener[] { onClickSocialRegister }, error, isSocialRegistered == false, true);
            
            // Ending the list's loading state and notifying the adapter makes the placeholder
            // redraw; the same pair closes every view change in this class.
            listView.notifyShowListCompleted();
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onDialogOverwrite(boolean bOverwrite) {
            if (false == isAdded()) {
                return;
            }
            // true means the user chose to overwrite the existing link and a request is now
            // running, so loading is shown; false returns to the register prompt.
            if (true == bOverwrite) {
                showLoadingView();
            } else {
                showRegisterView();
            }
        }
        
        @Override
        public void onOverwriteSucceed(SocialConfirm socialConfirm) {
            onSucceed(socialConfirm);
        }
        
        @Override
        public void onOverwriteFail() {
            onFail();
        }
        
        private void onSucceed(SocialConfirm socialConfirm) {
            if (false == isAdded()) {
                return;
            }
            
            // Only SUCCESS marks the account registered and loads friends; FAIL and both "already
            // linked elsewhere" codes leave it unregistered. A status not listed here leaves
            // isSocialRegistered unchanged.
            switch (socialConfirm.statusCode) {
            case SUCCESS:
                // 通信成功
                isSocialRegistered = true;
                refreshList();
                break;
            case FAIL:
                // 通信失敗
                isSocialRegistered = false;
                break;
            case OTHER_EXIST_SOCIAL:
                // 他のSNSが既に登録されている
                isSocialRegistered = false;
                break;
            case OTHER_EXIST_PICK:
                // 他のpickIdが既に登録されている
                isSocialRegistered = false;
                break;
            }
            
            // Any non-success outcome falls back to the register prompt, so the user can retry.
            if (false == isSocialRegistered) {
                showRegisterView();
            }
        }
        
        // An overwrite failure keeps the current view when already registered; otherwise the
        // register prompt returns.
        private void onFail() {
            if (false == isAdded()) {
                return;
            }
            
            if (false == isSocialRegistered) {
                showRegisterView();
            }
        }
        
    };
    
    /**
     * Handed to the host activity through getOnActivityCallbackListener; a login success and the
     * menu refresh both reload the list.
     */
    private final BaseFragmentActivity.OnActivityCallbackListener activityCallbackListener = new BaseFragmentActivity.OnActivityCallbackListener() {
        @Override
        public void onRefreshWhenLoginSucceeded() {
            refreshList();
        }
        
        @Override
        public void onRefreshByMenu() {
            refreshList();
        }
        
        @Override
        public void onBackPressed() {
        }
        
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Result of the profile screen opened by onStartMyFrameFragmentActivity; the returned
            // profile's follow state is written into the adapter row, so no reload is needed.
            if (Base.REQ_CODE_SOCIAL_FRIEND_END == requestCode) {
                if (Activity.RESULT_OK == resultCode && null != data) {
                    UserProfile userProfile = (UserProfile) data.getSerializableExtra("userProfile");
                    if (null != userProfile && null != adapter) {
                        adapter.setFollowValue(userProfile.userHash, userProfile.followedByCurrentLoginUser);
                    }
                }
            }
        }
    };

    /**
     * Pulling the header reloads everything; pulling the footer asks for the next page.
     */
    private final DefaultOnRefreshListener onRefreshListener = new DefaultOnRefreshListener(getActivity()) {
        @Override
        public void onHeaderRefresh() {
            if (null != adapter) {
                // Clears the fade-in effect before reloading so reloaded rows are drawn without
                // it.
                adapter.clearFadeInEffect();
            }
            refreshList();
        }
        
        @Override
        public void onFooterRefresh() {
            moreList();
        }
        
        @Override
        public void onEmptyList() {
        }
    };
    
    /**
     * Button on the register prompt; asks the host for a token without forcing a new connection.
     */
    private final View.OnClickListener onClickSocialRegister = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            checkTryToken(false);
        }
    };
    
    /**
     * Button on the info-open prompt; starts checkInfoOpen.
     */
    private final View.OnClickListener onClickInfoOpen = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            checkInfoOpen();
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must hold a "type" entry; initParam reads it straight away.
        this.setContentView(R.layout.search_social_friend);
        Bundle args = this.getArguments();
        initParam(args);
    }
    
    protected void initParam(Bundle args) {
        // The arguments must not be null and "type" must be a TabType; a null value makes the
        // following switch throw NullPointerException.
        listType = (SearchFriendFragmentActivity.TabType) args.getSerializable("type");
        
        switch (listType) {
        case FACEBOOK:
            snsType = SnsType.FACEBOOK;
            socialType = SocialType.FACEBOOK;
            break;
        case TWITTER:
            snsType = SnsType.TWITTER;
            socialType = SocialType.TWITTER;
            break;
        }
    }
    
    @Override
    public void onInitialize() {
        super.onInitialize();
        
        View mainView = getContentView();
        if (null != mainView) {
            // The Facebook tab gets no bottom toolbar; every other tab looks it up in the content
            // view.
            switch (listType) {
            case FACEBOOK:
                bottomToolbarLayout = null;
                break;
            default:
                bottomToolbarLayout = (ViewGroup) mainView.findViewById(R.id.social_friend_bottom_toolbar);
                break;
            }
        }

        
        // initList must run before showLoadingView, because showLoadingView notifies the adapter
        // that initList creates.
        initList();
        showLoadingView();
        // Checks the token after a short delay; the isAdded test skips the check if the fragment
        // was detached meanwhile.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (true == isAdded()) {
                    checkExistToken();
                }
            }
        }, DELAYED_CHECK_TOKEN_TIME);
    }
    
    private void initList() {
        // The list view comes from RefreshableListHelper for this fragment and is given the
        // refresh listener before the adapter.
        listView = RefreshableListHelper.getRefreshableListView(this);
        listView.setFastScrollEnabled(true);
        listView.setOnRefreshListener(onRefreshListener);
        listView.setDivider(null);
        initAdapter();
        listView.setAdapter(adapter);
        // The register prompt is the initial placeholder; onInitialize replaces it with loading
        // right after this returns.
        showRegisterView();
    }
    
    private void initAdapter() {
        // The adapter is given the container's own list; later changes are pushed with setData.
        adapter = new SearchSocialFriendAdapter(getActivity(), hashCode(), currentPageContainer.list);
        // The tab's nStatCode is passed to the adapter as its area code.
        adapter.setAreaCode(listType.nStatCode);
        
        View mainView = getContentView();
        if (null != mainView) {
            // The invite button and its label live outside the list, in the fragment's content
            // view, and are only wired when that view exists.
            adapter.setInviteButton(
                    (ViewGroup) mainView.findViewById(R.id.social_friend_invite_button), 
                    (TextView) mainView.findViewById(R.id.social_friend_invite_text));
        }
        adapter.setOnAdapterEventListener(getOnAdapterEventListener());
    }
    
    /**
     * Builds the adapter's event listener; protected so that subclasses can supply a different
     * one.
     */
    protected SearchSocialFriendAdapter.OnAdapterEventListener getOnAdapterEventListener() {
        return new SearchSocialFriendAdapter.OnAdapterEventListener() {
            
            @Override
            public void onInvite(List<String> inviteIdList) {
                // Inviting needs the linked token, so the call is ignored while no service is
                // connected or the id list is null.
                if (null == socialService || null == snsType || null == inviteIdList) {
                    return;
                }
                
                SocialInviteDialogFragment dialog = (SocialInviteDialogFragment) 
                        new SocialInviteDialogFragment.Builder(getActivity())
                        .setInvite(snsType, socialService.getAccessToken()
                                , socialService.getAccessTokenSecret(), inviteIdList)
                        .setCanceledOnTouchOutside(false)
                        .setWidthFillParent(true)
                        .create();
                
                dialog.setOnSocialInviteEventListener(new SocialInviteDialogFragment.OnSocialInviteEventListener() {
                    @Override
                    public void onResult(boolean bSucceed) {
                        // On success a confirmation is shown (with Twitter-specific wording) and
                        // the adapter's invite selection is cleared; a failed invite is left to
                        // the dialog.
                        if (bSucceed) {
                            int strResId = R.string.social_search_friend_after_invite_message;
                            if (SnsType.TWITTER == snsType) {
                                strResId = R.string.social_search_friend_after_invite_message_tw;
                            }
                            
                            new AlertDialogFragment.Builder(getActivity())
                                .setTitle(getRegisterMessage())
                                .setMessage(strResId)
                                .setSimplePositiveButton()
                                .show();
                            adapter.clearInviteSelectAll();
                        }
                    }
                });
                dialog.show(getActivity());
            }
            
            @Override
            public void onAllFollowPartFail() {
                // Some follows failed, so after the alert the whole list is reloaded to show the
                // real follow states.
                new AlertDialogFragment.Builder(getActivity())
                    .setTitle(getRegisterMessage())
                    .setMessage(R.string.social_all_follow_part_fail)
                    .setSimplePositiveButton()
                    .show();
                
                refreshList();
            }
            
            @Override
            public void onStartMyFrameFragmentActivity(SocialFriend socialFriend) {
                // Opens the friend's profile for a result so that onActivityResult can update that
                // friend's follow state.
                if (null != socialFriend) {
                    MyFrameFragmentActivity.startActivityForResult(getActivity(),
                            Base.REQ_CODE_SOCIAL_FRIEND_END,
                            socialFriend.userHash,
                            socialFriend.pickName,
                            MyFrameFragmentActivity.TabType.PHOTO,
                            socialFriend.coverSkinType,
                            socialFriend.coverHomeSkinType);
                }
            }
        };
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Re-applies the title layout to the list each time the fragment resumes.
        TitleHelper.initListLayout(getActivity(), listView);
    }

    @Override
    protected void restore() {
        // Only redraws the current data; nothing is fetched again.
        if (null != adapter) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onReload() {
        super.onReload();
        // Re-runs the token check only when nothing has been loaded; an existing list is kept as
        // it is.
        if (0 == currentPageContainer.size()) {
            checkExistToken();
        }
    }

    /**
     * Returns registerMessage when it is set, otherwise the network's display name by tab; other
     * tabs get an empty string.
     */
    protected String getRegisterMessage() {
        String strRegMsg;
        if (null != registerMessage) {
            strRegMsg = registerMessage;
        } else {
            strRegMsg = "";
            switch (listType) {
            case FACEBOOK:
                strRegMsg = getString(R.string.linecam_share_facebook);
                break;
            case TWITTER:
                strRegMsg = getString(R.string.linecam_share_twitter);
                break;
            }
        }
        
        return strRegMsg;
    }
    
    /**
     * Only acts when the host is a SearchFriendFragmentActivity; any other host leaves the current
     * view untouched.
     */
    protected void checkExistToken() {
        Activity activity = getActivity();
        if (activity instanceof SearchFriendFragmentActivity) {
            SearchFriendFragmentActivity sffa = (SearchFriendFragmentActivity) activity;
            SocialService socialService = sffa.getSocialService(listType);
            
            // No service from the host means no link yet, so the register prompt is shown.
            if (null == socialService) {
                showRegisterView();
            } else {
                // A connected service is kept and confirmed with the server; the answer arrives at
                // onRegisterResultListener.
                if (true == SocialHelper.checkConnected(socialService)) {
                    this.socialService = socialService;
                    // サービス状態確認。
                    showLoadingView();
                    SocialHelper.registerConfirm(getActivity(), socialService,
                            onRegisterResultListener,
                            true, false);
                } else {
                    // 登録画面開始
                    showRegisterView();
                }
            }
        }
    }
    
    /**
     * Asks the host for a token for this tab; enforceConnect is passed through unchanged, and the
     * only caller here passes false.
     */
    protected void checkTryToken(boolean enforceConnect) {
        SearchFriendFragmentActivity.OnSocialTokenListener onSocialTokenListener = new SearchFriendFragmentActivity.OnSocialTokenListener() {
            @Override
            public void onSocialToken(boolean newToken, SocialService socialService) {
                // Ignores a null service or one for another network, because the host may answer
                // for a different tab.
                if (null != socialService && socialType == socialService.getSocialType()) {
                    SearchSocialFriendFragment.this.socialService = socialService;
                    showLoadingView();
                    SocialHelper.registerConfirm(getActivity(), socialService,
                            onRegisterResultListener,
                            true, false);
                }
            }
        };
        
        Activity activity = getActivity();
        if (activity instanceof SearchFriendFragmentActivity) {
            SearchFriendFragmentActivity sffa = (SearchFriendFragmentActivity) activity;
            sffa.getSocialToken(listType, onSocialTokenListener, enforceConnect);
        }
    }
    
    /**
     * Shows loading, then asks SocialHelper to open the linked information; success with isOpen
     * true reloads the list, and a failure shows the info-open prompt again.
     */
    protected void checkInfoOpen() {
        SocialHelper.OnOpenInfoResultListener onOpenInfoResultListener = new SocialHelper.OnOpenInfoResultListener() {
            @Override
            public void onSucceed(boolean isOpen) {
                if (false == isAdded()) {
                    return;
                }
                
                if (true == isOpen) {
                    // 情報公開状態
                    refreshList();
                }
                // Runs whether or not the information was opened, so the list redraws its current
                // placeholder.
                listView.notifyShowListCompleted();
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFail() {
                if (false == isAdded()) {
                    return;
                }
                
                showInfoOpenView();
            }
        };
        
        showLoadingView();
        SocialHelper.openInformation(getActivity(), snsType, onOpenInfoResultListener,
                true, false);
    }

    // ログイン状態のチェック
    public boolean tryShowCheckView() {
        if (false == isSocialRegistered) {
            showRegisterViewAndClearData();
            return true;
        } else {
            if (false == isInfoOpened()) {
                // 登録している情報が未公開状態の場合のチェック処理
                showInfoOpenViewAndClearData();
                return true;
            }
        }
        
        return false;
    }
    
    protected void showLoadingView() {
        // Needs both listView and adapter to exist, so it may only run after initList.
        ExceptionViewHelper.showLoadingView(listView);
        listView.notifyShowListCompleted();
        adapter.notifyDataSetChanged();
    }
    
    protected void showRegisterView() {
        // Hides the invite toolbar because there are no friends to invite while unregistered.
        if (null != bottomToolbarLayout) {
            bottomToolbarLayout.setVisibility(View.GONE);
        }
        ExceptionViewHelper.showView(listView, 
                ExceptionViewHelper.ViewType.EXCEPTION_SHARE_REG_CONFIRM, 
                new CharSequence[] { getRegisterMessage(), getRegisterMessage() },
                new View.OnClickListener[] { onClickSocialRegister });
        listView.notifyShowListCompleted();
        adapter.notifyDataSetChanged();
    }
    
    protected void showInfoOpenView() {
        // 情報未公開状態の場合
        if (null != bottomToolbarLayout) {
            bottomToolbarLayout.setVisibility(View.GONE);
        }
        // Uses the info-open layout with no text arguments; only the button listener is supplied.
        ExceptionViewHelper.showView(listView, 
                ExceptionViewHelper.ViewType.EXCEPTION_SHARE_FRIEND_OPEN,
                null,
                new View.OnClickListener[] { onClickInfoOpen });
        listView.notifyShowListCompleted();
        adapter.notifyDataSetChanged();
    }
    
    protected void showRegisterViewAndClearData() {
        // Clears the stored pages and re-sends the empty list so stale friends do not remain
        // behind the prompt.
        currentPageContainer.clear();
        adapter.setData(currentPageContainer.list);
        showRegisterView();
    }

    protected void showInfoOpenViewAndClearData() {
        // Same clearing as showRegisterViewAndClearData, followed by the info-open prompt.
        currentPageContainer.clear();
        adapter.setData(currentPageContainer.list);
        showInfoOpenView();
    }

    protected void delayedHeaderListComplete() {
        // Used when a refresh returns without a request; finishing after 200 ms lets the pull
        // animation settle before it closes.
        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                listView.onHeaderRefreshComplete();
                listView.notifyShowListCompleted();
                adapter.notifyDataSetChanged();
            }
        }, DELAYED_COMPLETE_TIME);
    }

    protected void delayedFooterListComplete() {
        // Footer counterpart of delayedHeaderListComplete, used when moreList returns early.
        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                listView.onFooterRefreshComplete();
                listView.notifyShowListCompleted();
                adapter.notifyDataSetChanged();
            }
        }, DELAYED_COMPLETE_TIME);
    }
    
    /**
     * ALL 取得
     */
    protected void refreshList() {
        // Single-flight guard: a refresh requested while any list request is running is dropped,
        // not queued.
        if (null != currentTask) {
            // すでにAPIが動作している
            return;
        }

        if (null == socialService) {
            delayedHeaderListComplete();
            return;
        }
        
        // When a prompt has to be shown instead (unregistered, or info not public), the spinner is
        // ended and no request is made.
        if (true == tryShowCheckView()) {
            delayedHeaderListComplete();
            return;
        }
        
        ExceptionViewHelper.showLoadingView(listView);
        listView.notifyShowListCompleted();
        adapter.notifyDataSetChanged();
        
        HandyAsyncTaskRe task = new ErrorAwareAsyncTask(getActivity(), new HandyAsyncCommand() {
            private PageableListContainer<SocialFriend> lastPageContainer = null;

            @Override
            public boolean executeExceptionSafely() {
                SocialAPI socialApi = new SocialAPI();
                // Fetches the first page of friends with the linked token and secret; a non-null
                // container counts as success.
                lastPageContainer = socialApi.getFriendsList(snsType,
                        socialService.getAccessToken(),
                        socialService.getAccessTokenSecret());
                return null != lastPageContainer;
            }

            @Override
            public void onResult(boolean bSucceed, Exception exception) {
                // Cleared before the isAdded test so later requests are never blocked, even if the
                // fragment was detached.
                currentTask = null;
                if (false == isAdded()) {
                    return;
                }

                listView.onHeaderRefreshComplete();
                if (true == bSucceed) {
                    // Replaces the stored pages with the fresh result; hasNext decides whether the
                    // footer loader is shown for moreList.
                    currentPageContainer.copy(lastPageContainer);
                    listView.setLoadingFooterView(currentPageContainer.hasNext);
                    adapter.setData(currentPageContainer.list);

                    // The toolbar slides in only the first time data arrives; once visible, the
                    // animation is not repeated.
                    if (null != bottomToolbarLayout && View.VISIBLE != bottomToolbarLayout.getVisibility()) {
                        bottomToolbarLayout.setVisibility(View.VISIBLE);
                        bottomToolbarLayout.startAnimation(
                                AnimationUtils.loadAnimation(getActivity(), R.anim.bottom_toolbar_visible));
                    }
                    
                } else {
                    // On an authentication error the service is forgotten, the data cleared and
                    // the register prompt shown; the return skips the empty-state view below.
                    if (true == SocialHelper.handleSocialAuthenticationException(getActivity(), socialType, exception)) {
                        socialService = null;
                        showRegisterViewAndClearData();
                        return;
                    }
                }
                
                // Runs after success and after other failures; passes whether the list is empty so
                // the empty-person view can be chosen.
                ExceptionViewHelper.showError(listView, 
                        ExceptionViewHelper.ViewType.EMPTY_PERSON, 
                        new CharSequence[] { getString(R.string.social_search_friend_empty) },
                        null, exception, currentPageContainer.size() == 0, true);
                listView.notifyShowListCompleted();
                adapter.notifyDataSetChanged();
            }
        }, true);
        
        // The authentication error code is marked as always hidden; onResult handles that case
        // itself with the register prompt.
        task.addAlwaysHideErrorCode(ErrorCode.CODE_SOCIAL_AUTHENTICATION);
        // Stored before execute, so any call during execution is rejected by the guard.
        currentTask = task;
        task.execute();
    }
    
    /**
     * More 取得
     */
    protected void moreList() {
        if (null != currentTask) {
            // すでにAPIが動作している
            return;
        }

        if (null == socialService) {
            delayedFooterListComplete();
            return;
        }
        
        HandyAsyncTaskRe task = new ErrorAwareAsyncTask(getActivity(), new HandyAsyncCommand() {
            private SocialPageableListContainer lastPageContainer = null;
            
            @Override
            public boolean executeExceptionSafely() {
                SocialAPI socialApi = new SocialAPI();
                int nNextPage = currentPageContainer.page + 1;
                
                // Uses the SNS-side paged endpoint, unlike the first-page call in refreshList.
                lastPageContainer = socialApi.getFriendsSnsList(snsType,
                        socialService.getAccessToken(),
                        socialService.getAccessTokenSecret(), nNextPage);
                return null != lastPageContainer;
            }
            
            // Removes from the new page any friend whose snsId already appears among the stored
            // invite rows. Example: stored invite rows "a" and "c", new page "a","b" leaves "b".
            // Stored rows that are separators, not SNS_TO_INVITE, or lack an snsId are skipped, so
            // a match against those is kept.
            private void adjustDuplicateUser() {
                if (null == currentPageContainer || null == currentPageContainer.list 
                        || null == lastPageContainer || null == lastPageContainer.list) {
                    return;
                }
                
                List<SocialFriend> duplicatedList = new ArrayList<SocialFriend>();
                
                for (SocialFriend current : currentPageContainer.list) {
                    // セパレーターは無視する
                    if (SocialFriend.Type.SNS_TO_INVITE != current.type || true == current.isSeparator || null == current.snsId) {
                        continue;
                    }
                    
                    for (SocialFriend last : lastPageContainer.list) {
                        if (true == current.snsId.equals(last.snsId)) {
                            // Matches are only collected here and removed afterwards, because
                            // removing from lastPageContainer.list while iterating it would throw
                            // ConcurrentModificationException.
                            duplicatedList.add(last);
                        }
                    }
                }

                // 重複データを削除 (More 取得のみに適用)
                for (SocialFriend duplicated : duplicatedList) {
                    lastPageContainer.list.remove(duplicated);
                }
            }

            @Override
            public void onResult(boolean bSucceed, Exception exception) {
                currentTask = null;
                if (false == isAdded()) {
                    return;
                }

                listView.onFooterRefreshComplete();
                if (true == bSucceed) {
                    // Duplicates must be dropped before mergeMore appends the page, or the same
                    // friend would be shown twice.
                    adjustDuplicateUser();
                    currentPageContainer.mergeMore(lastPageContainer);
                    listView.setLoadingFooterView(currentPageContainer.hasNext);
                    adapter.setData(currentPageContainer.list);

                    if (null != bottomToolbarLayout && View.VISIBLE != bottomToolbarLayout.getVisibility()) {
                        bottomToolbarLayout.setVisibility(View.VISIBLE);
                        bottomToolbarLayout.startAnimation(
                                AnimationUtils.loadAnimation(getActivity(), R.anim.bottom_toolbar_visible));
                    }
                } else {
                    // Same authentication handling as refreshList: forget the service, clear the
                    // data and ask to register again.
                    if (true == SocialHelper.handleSocialAuthenticationException(getActivity(), socialType, exception)) {
                        socialService = null;
                        showRegisterViewAndClearData();
                        return;
                    }
                }
                
                ExceptionViewHelper.showError(listView, 
                        ExceptionViewHelper.ViewType.EMPTY_PERSON, 
                        new CharSequence[] { getString(R.string.social_search_friend_empty) },
                        null, exception, currentPageContainer.size() == 0, true);
                listView.notifyShowListCompleted();
                adapter.notifyDataSetChanged();
            }
        }, currentPageContainer.size() > 0);
        
        // Same hidden authentication code and single-task registration as in refreshList.
        task.addAlwaysHideErrorCode(ErrorCode.CODE_SOCIAL_AUTHENTICATION);
        currentTask = task;
        task.execute();
    }
    
    @Override
    public jp.quatenex.pick.android.fragmentactivity.BaseFragmentActivity.OnActivityCallbackListener getOnActivityCallbackListener() {
        return activityCallbackListener;
    }
}
