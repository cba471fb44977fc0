/*
 * Binds a list of Feedback comments to ListView rows, each row built around a ViewFlipper that a
 * swipe moves between its normal layout and another child. getView reuses or inflates a row, keeps
 * its ViewHolder as the row tag, and setData fills it with either a blinded placeholder (setBlind)
 * or full content (setNormal). Clickable views carry either the item position or the Feedback
 * itself as a keyed tag, so the shared click listener and the inner listeners can find the item
 * again. The logged-in user hash that decides reply rights is refreshed only in
 * notifyDataSetChanged, and each item's swipe state lives in Feedback.viewFlipped.
 */
package jp.quatenex.pick.android.adapter;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import jp.quatenex.common.android.login.LoginFacade;
import jp.quatenex.common.android.widget.OnTouchListenerWithGesture;
import jp.quatenex.common.android.widget.imageview.ImageViewEx;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.activity.BaseActivity;
import jp.quatenex.pick.android.activity.FeedbackListActivity;
import jp.quatenex.pick.android.activity.PostEndImageActivity;
import jp.quatenex.pick.android.fragment.BaseFragment;
import jp.quatenex.pick.android.fragmentactivity.BaseFragmentActivity;
import jp.quatenex.pick.android.fragmentactivity.MyFrameFragmentActivity;
import jp.quatenex.pick.android.helper.image.FadeInOnUniqueImageLoadListener;
import jp.quatenex.pick.android.helper.list.ListItemSwipeHelper;
import jp.quatenex.pick.android.helper.view.SwipeGestureListener;
import jp.quatenex.pick.android.imagefactory.ImageFactory;
import jp.quatenex.pick.android.model.domain.feedback.Feedback;
import jp.quatenex.pick.android.model.domain.post.Media;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.android.util.StringUtils;

public class FeedbackListAdapter extends BaseAdapter {
    /**
     * Area name passed with every NStatHelper.sendEvent call made by this adapter.
     */
    private static final String AREA_CODE = "cml";
    
    /**
     * Pixel limit for stamp images on ordinary comments; setNormal and decommentClick pick this or
     * commentDecommentMaxSize depending on Feedback.decomment.
     */
    private final int commentStampMaxSize;
    private final int commentDecommentMaxSize;
    private String decommentInfoString;

    private final Activity owner;
    private final int groupId;

    private final List<Feedback> items;
    private final View.OnClickListener onClickListener;
    private final FadeInOnUniqueImageLoadListener profileImageLoadListener;
    private final FadeInOnUniqueImageLoadListener stampImageLoadListener;

    /**
     * Cached on each notifyDataSetChanged and null while logged out; canReply reads only this
     * copy, so until the first notify it stays null and canReply returns false.
     */
    private String loginedUserHash;
    /**
     * Size handed to getInitUserProfileUrlFit when the profile image URL is built in setData.
     */
    protected int profileImageRawSize;
    private final ListItemSwipeHelper listItemSwipeHelper;
    private final HashSet<ImageView> imageViewSet = new HashSet<ImageView>(); 
    
    /**
     * The list is held by reference, so callers that change it must call notifyDataSetChanged; the
     * two pixel limits and the decomment text are read from resources once, here.
     */
    public FeedbackListAdapter(Activity owner, int groupId, List<Feedback> items, View.OnClickListener onClickListener, FadeInOnUniqueImageLoadListener profileImageLoadListener, FadeInOnUniqueImageLoadListener stampImageLoadListener, int profileImageRawSize) {
        this.items = items;
        this.owner = owner;
        this.groupId = groupId;
        this.onClickListener = onClickListener;
        this.profileImageLoadListener = profileImageLoadListener;
        this.stampImageLoadListener = stampImageLoadListener;
        this.profileImageRawSize = profileImageRawSize;
        this.commentStampMaxSize = owner.getResources().getDimensionPixelSize(R.dimen.feedback_stamp_comment_max_size);
        this.commentDecommentMaxSize = owner.getResources().getDimensionPixelSize(R.dimen.feedback_decomment_comment_max_size);
        // The swipe helper is shared by every row; its callbacks run across all visible rows, not
        // just the one being swiped.
        this.listItemSwipeHelper =  new ListItemSwipeHelper(owner, new ListItemSwipeHelper.OnUserSwipeListener() {
            
            @Override
            public void onPreSwiped(ViewFlipper vf) {
                // Each swipe sends a "slide" event before any row state is touched.
                NStatHelper.sendEvent(AREA_CODE, "slide");
                
                // Pressed state is cleared only when the owner is a FeedbackListActivity, because
                // only that type offers getListView here.
                if (FeedbackListAdapter.this.owner != null && FeedbackListAdapter.this.owner instanceof FeedbackListActivity) {
                    final ListView lv = ((FeedbackListActivity) FeedbackListAdapter.this.owner).getListView();
                    final int childCount = lv.getChildCount();
                    // Walks only the children attached to the ListView, which are the visible
                    // rows, not every item in the list.
                    for (int i = 0; i < childCount; i++) {
                        View v = lv.getChildAt(i);
                        v.setPressed(false);
                    }
                }
            }

            @Override
            public void onPostSwiped(ViewFlipper vf) {
            }

            @Override
            public void onClearLastSwipe(ViewFlipper vf) {
                if (vf != null) {
                    // Finds the item through the position tag that setData stored on the flipper;
                    // a stale or missing tag gives null, and nothing is reset.
                    Feedback feedback = getFeedback(vf);
                    if (feedback != null) {
                        feedback.viewFlipped = false;
                    }
                }
            }
            
        });
        // Fixed text shown in the decomment layout of every decomment row.
        this.decommentInfoString = owner.getString(R.string.feedback_list_decommnet_format);
    }

    public ListItemSwipeHelper getListItemSwipeHelper() {
        return listItemSwipeHelper;
    }
    
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Feedback getItem(int position) {
        // Out-of-range positions give null instead of throwing, which lets getFeedback(View)
        // survive a tag left over from an older, longer list.
        return ((0 <= position) && (position < items.size())) ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they are not stable across inserts or removals.
        return position;
    }

    @Override
    public void notifyDataSetChanged() {
        // Runs before super so that the rebinds this triggers see the new hash in canReply.
        if (true == LoginFacade.isLogined()) {
            loginedUserHash = LoginFacade.getUserHash();
        } else {
            loginedUserHash = null;
        }
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // Only a brand-new row is inflated; a recycled row keeps its old views and holder, so
        // setData must reset every view it touches.
        if (row == null) {
            row = buildView(parent);
        }

        // A recycled row may still show the pressed state of the item it held before.
        row.setPressed(false);
        ViewHolder holder = (ViewHolder) row.getTag();
        setData(position, holder);
        return row;
    }

    /**
     * 리스트 아이템 구성.
     *
     * @return 구성한 아이템 뷰.
     */
    private View buildView(ViewGroup parent) {
        // Passing parent with attach=false lets the list's layout params apply without adding the
        // row to the parent here.
        View v = owner.getLayoutInflater().inflate(R.layout.feedback_list_item, parent, false);
        ViewHolder holder = new ViewHolder();

        holder.viewFlipper = (ViewFlipper) v.findViewById(R.id.flipper);
        holder.commentLayout = (ViewGroup) v.findViewById(R.id.comment_layout);
        holder.commentContentLayout = (ViewGroup) v.findViewById(R.id.comment_content_layout);
        holder.blindContentLayout = (ViewGroup) v.findViewById(R.id.blind_item);
        holder.profileThumbnail = (ImageViewEx) v.findViewById(R.id.comment_profile);
        imageViewSet.add(holder.profileThumbnail);
        holder.commentStamp = (ImageViewEx) v.findViewById(R.id.comment_stamp);
        imageViewSet.add(holder.profileThumbnail);
        holder.blindStatus = (TextView) v.findViewById(R.id.blind_status);
        holder.nicknameText = (TextView) v.findViewById(R.id.nickname_text);
        holder.commentText = (TextView) v.findViewById(R.id.comment_text);
        holder.dateText = (TextView) v.findViewById(R.id.date_text);
        holder.commentInfoLayout = v.findViewById(R.id.commentInfo);

        holder.replyLayout = v.findViewById(R.id.reply_layout);
        holder.replyUserNickText = (TextView) v.findViewById(R.id.reply_user_nick_text);

        holder.decommnetLayout = v.findViewById(R.id.decomment_layout);
        holder.decommentText = (TextView) v.findViewById(R.id.decomment_text);

        holder.btnLayout = v.findViewById(R.id.feedback_item_btns_layout);
        holder.replyIconBtn = v.findViewById(R.id.reply_icon_btn);
        holder.copyIconBtn = v.findViewById(R.id.copy_icon_btn);
        holder.shareIconBtn = v.findViewById(R.id.share_icon_btn);

        // Touch handling is wired once per inflated row, so recycled rows keep the same gesture
        // detector and flipper.
        registerOnTouchListener(holder);
        
        // The show-post button is looked up inside the blind layout, not the whole row.
        holder.showPostText = (TextView)holder.blindContentLayout.findViewById(R.id.show_post_button);
        holder.deleteIconBtn = v.findViewById(R.id.delete_icon_btn);
        
        // getView reads this holder back through getTag when the row is reused.
        v.setTag(holder);
        return v;
    }

    private void registerOnTouchListener(ViewHolder holder) {
        // One GestureDetector per row, tied to that row's flipper and the shared swipe helper.
        GestureDetector gestureDetector = new GestureDetector(new FeedbackGestureListener(holder.viewFlipper, listItemSwipeHelper));
        View.OnTouchListener touchListener = new OnTouchListenerWithGesture(gestureDetector);
        // The holder and the touch listener are passed to the helper's reflection-based
        // registration.
        ListItemSwipeHelper.registerOnTouchListenerWithReflection(holder, touchListener);
    }
    
    /**
     * Extends the base swipe listener so that, after a long press or a handled fling, the item's
     * viewFlipped flag follows the child the flipper now shows.
     */
    private final class FeedbackGestureListener extends SwipeGestureListener {

        public FeedbackGestureListener(ViewFlipper vf, ListItemSwipeHelper swipeHelper) {
            super(vf, swipeHelper);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
            checkViewFlipped(vf);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The flag is synced only when the base class reports that it handled the fling.
            boolean flag = super.onFling(e1, e2, velocityX, velocityY);
            if (true == flag) {
                checkViewFlipped(vf);
            }
            return flag;
        }
        
        /**
         * Child 0 marks the item as not flipped and child 1 as flipped; any other index leaves
         * viewFlipped unchanged. The item is found through the flipper's position tag, so a
         * flipper without one does nothing.
         */
        private void checkViewFlipped(ViewFlipper vf) {
            Feedback feedback = getFeedback(vf);
            if (feedback != null) {
                switch (vf.getDisplayedChild()) {
                case 0:
                    feedback.viewFlipped = false;
                    break;
                case 1:
                    feedback.viewFlipped = true;
                    break;
                }
            }
        }
    }

    /**
     * 아이템 정보를 이용하여 데이터를 설정한다.
     *
     * @param position 아이템 위치
     * @param holder 아이템 뷰 홀더
     */
    private void setData(final int position, ViewHolder holder) {
        // Unlike getItem, this has no bounds check; position must be valid for items.
        Feedback item = items.get(position);
        
        // Positional tags let the shared onClickListener resolve the item through getPosition or
        // getFeedback(View).
        holder.viewFlipper.setTag(R.id.tag_position, position);
        holder.viewFlipper.setOnClickListener(onClickListener);
        
        holder.commentLayout.setTag(R.id.tag_position, position);
        holder.commentLayout.setOnClickListener(onClickListener);
        
        holder.commentContentLayout.setTag(R.id.tag_position, position);
        holder.commentContentLayout.setOnClickListener(onClickListener);
        
        holder.deleteIconBtn.setTag(R.id.tag_position, position);
        holder.deleteIconBtn.setOnClickListener(onClickListener);
        
        holder.replyIconBtn.setTag(R.id.tag_position, position);
        holder.replyIconBtn.setOnClickListener(onClickListener);
        
        holder.copyIconBtn.setTag(R.id.tag_position, position);
        holder.copyIconBtn.setOnClickListener(onClickListener);
        
        holder.shareIconBtn.setTag(R.id.tag_position, position);
        holder.shareIconBtn.setOnClickListener(onClickListener);
        
        // These views carry the Feedback object instead of a position, which is what the inner
        // listeners below read.
        holder.showPostText.setTag(R.id.tag_feedback, item);
        holder.showPostText.setOnClickListener(onClickShowPost);
        
        holder.profileThumbnail.setTag(R.id.tag_feedback, item);
        holder.profileThumbnail.setOnClickListener(onClickUserThumbnail);
        
        holder.nicknameText.setTag(R.id.tag_feedback, item);
        holder.nicknameText.setOnClickListener(onClickUserName);
        
        holder.replyUserNickText.setTag(R.id.tag_feedback, item);
        holder.replyUserNickText.setOnClickListener(onClickReplyUser);

        
        // A selected reply wins over the new-item background; only if neither holds is the plain
        // selector used.
        if(item.replySelected)
            holder.commentContentLayout.setBackgroundResource(R.drawable.selector_feedback_item_reply);
        else if (true == item.newFeedback) {
            holder.commentContentLayout.setBackgroundResource(R.drawable.selector_feedback_item_new);
        } else {
            holder.commentContentLayout.setBackgroundResource(R.drawable.selector_feedback_item);
        }

        // 블라인드 아이템이라면, 블라인드 아이템 레이아웃을 표시하도록 한다.
        Boolean blindFlag = item.isBlinded() && !item.isShowBlind();
        
        // Stored as an explicit Boolean so the blind state can be read back from the flipper's
        // tag.
        holder.viewFlipper.setTag(R.id.tag_blind, blindFlag ? Boolean.TRUE : Boolean.FALSE);
        
        // A blinded item that its viewer has not chosen to reveal shows the placeholder; a
        // revealed blinded item goes through setNormal, which shows the blind status label.
        if (blindFlag) {
            setBlind(holder, item);
        } else {
            // The profile image is loaded only for non-placeholder rows.
            ImageFactory.loadImageSmall(groupId, item.getInitUserProfileUrlFit(profileImageRawSize), holder.profileThumbnail, profileImageLoadListener);
            setNormal(holder, item);
        }

        // viewFlip 수정
        if (true == item.viewFlipped) {
            // The flag is consumed on bind: a row that was left open plays the closing animation
            // once, and later binds do not.
            item.viewFlipped = false;
            listItemSwipeHelper.setToRightAnim(holder.viewFlipper);
        } else {
            listItemSwipeHelper.setNoAnim(holder.viewFlipper);
        }
        // Every bind ends on child NORMAL_LAYOUT_INDEX, so a row that a recycled view had left
        // flipped open is shown closed; only the animation chosen above differs between a row that
        // was open and one that was not.
        listItemSwipeHelper.setViewFlipper(holder.viewFlipper, ListItemSwipeHelper.NORMAL_LAYOUT_INDEX);
        
        // Clears any minimum height a recycled row's button layout may still carry.
        holder.btnLayout.setMinimumHeight(0);
    }

    private void setBlind(ViewHolder holder, Feedback feedback) {
        // Reply, copy and share are hidden, but the delete button and stamp keep whatever state
        // this row last had.
        holder.commentContentLayout.setVisibility(View.GONE);
        holder.replyIconBtn.setVisibility(View.GONE);
        holder.copyIconBtn.setVisibility(View.GONE);
        holder.shareIconBtn.setVisibility(View.GONE);
        holder.blindContentLayout.setVisibility(View.VISIBLE);
        // Only the author of the blinded feedback gets the button that reveals it.
        if(LoginFacade.isLoginedUser(feedback.userHash)) {
            holder.showPostText.setVisibility(View.VISIBLE);
        } else {
            holder.showPostText.setVisibility(View.GONE);
        }

    }

    private void setNormal(ViewHolder holder, Feedback feedback) {
        boolean isBlinded = feedback.isBlinded();

        holder.commentContentLayout.setVisibility(View.VISIBLE);
        holder.blindContentLayout.setVisibility(View.GONE);
        holder.blindStatus.setVisibility(isBlinded ? View.VISIBLE : View.GONE);

        // Decomment rows tag the stamp with the Feedback through the unkeyed tag, which
        // decommentClick reads back with getTag(); other rows clear the tag and listener so a
        // recycled stamp does not stay clickable.
        if (true == feedback.decomment) {
            holder.decommentText.setText(decommentInfoString);
            holder.decommnetLayout.setVisibility(View.VISIBLE);

            holder.commentStamp.setTag(feedback);
            holder.commentStamp.setOnClickListener(decommentClick);
            holder.commentStamp.setBackgroundResource(R.color.feedback_decomment_bg);
        } else {
            holder.decommnetLayout.setVisibility(View.GONE);

            holder.commentStamp.setTag(null);
            holder.commentStamp.setOnClickListener(null);
            holder.commentStamp.setBackgroundResource(R.color.transparent);
        }

        LinearLayout.LayoutParams commentTextLp = (LinearLayout.LayoutParams) holder.commentText.getLayoutParams();
        // 스탬프 이미지가 있으면 ...
        int usingLimit = true == feedback.decomment ? commentDecommentMaxSize : commentStampMaxSize; 
        final String stampUrl = feedback.getInitStampImageFit(usingLimit, usingLimit);
        // An empty URL means there is no stamp, so the stamp is hidden and the comment text gets
        // the default top margin.
        if (!StringUtils.isEmpty(stampUrl)) {
            if (true == feedback.decomment) {
                // Decomment stamps are loaded through the big-image path; other stamps use the
                // small one.
                ImageFactory.loadImageBig(groupId, stampUrl, holder.commentStamp, stampImageLoadListener);
            } else {
                ImageFactory.loadImageSmall(groupId, stampUrl, holder.commentStamp, stampImageLoadListener);
            }

            // 크기 수정.
            final int[] wh = feedback.getInitStampSizeCenterInside(usingLimit, usingLimit);
            LinearLayout.LayoutParams stampLp = (LinearLayout.LayoutParams) holder.commentStamp.getLayoutParams();
            // A zero dimension falls back to the limit, e.g. limit 200 and a result of {0, 150}
            // gives a 200 by 150 stamp.
            stampLp.width = wh[0] == 0 ? usingLimit : wh[0];
            stampLp.height = wh[1] == 0 ? usingLimit : wh[1];

            holder.commentStamp.setLayoutParams(stampLp);
            holder.commentStamp.setVisibility(View.VISIBLE);

            // With a stamp above it, the comment text takes the reply margin instead of the
            // default one.
            commentTextLp.setMargins(0, owner.getResources().getDimensionPixelSize(R.dimen.post_list_feedback_reply_margin), 0, 0);
        } else {
            holder.commentStamp.setVisibility(View.GONE);
            commentTextLp.setMargins(0, owner.getResources().getDimensionPixelSize(R.dimen.default_text_margin), 0, 0);
        }
        // Re-applied on every bind because the same params object is changed in both branches.
        holder.commentText.setLayoutParams(commentTextLp);

        // An empty comment hides the text view; the copy and share buttons below use the same
        // emptiness test.
        if (true == StringUtils.isEmpty(feedback.content)) {
            holder.commentText.setVisibility(View.GONE);
        } else {
            holder.commentText.setText(feedback.content);
            holder.commentText.setVisibility(View.VISIBLE);
        }
        
        holder.commentInfoLayout.setVisibility(View.VISIBLE);
        
        // This visibility is overwritten by the canReply result a few lines down, which is what
        // the row ends up with.
        holder.replyIconBtn.setVisibility(isBlinded ? View.GONE : View.VISIBLE);

        holder.dateText.setText(feedback.getInitCreated());
        holder.nicknameText.setText(feedback.userNick);

        // 답장 정보 설정.
        holder.replyLayout.setVisibility(feedback.isReply() ? View.VISIBLE : View.GONE);

        // Set even when the reply layout is hidden, so recycled rows never keep an old nickname.
        holder.replyUserNickText.setText(feedback.replyUserNick);

        // 삭제 버튼 설정
        holder.deleteIconBtn.setVisibility(feedback.deletable ? View.VISIBLE : View.GONE);
        // Final reply button visibility: shown only to a logged-in user looking at someone else's
        // feedback.
        holder.replyIconBtn.setVisibility(canReply(feedback) ? View.VISIBLE : View.GONE);
        // Copy and share need both a non-blinded item and non-empty content.
        holder.copyIconBtn.setVisibility(isBlinded ? View.GONE : StringUtils.isEmpty(feedback.content) ? View.GONE : View.VISIBLE);
        holder.shareIconBtn.setVisibility(isBlinded ? View.GONE : StringUtils.isEmpty(feedback.content) ? View.GONE : View.VISIBLE);

        holder.profileThumbnail.setSelectable(true);
    }
    
    public boolean canReply(Feedback feedback) {
        // Returns false when no user is cached or the feedback is the user's own; for example, a
        // cached hash "a" and a feedback by "b" gives true, while a null cache gives false for
        // every item.
        return ((true == StringUtils.isEmpty(loginedUserHash)) || loginedUserHash.equals(feedback.userHash)) ? false : true; 
    }

    /**
     * 클릭한 뷰에서 아이템 위치를 얻어온다.
     *
     * @param v 클릭한 뷰
     * @return 아이템 위치 값. 없으면 null
     */
    public Integer getPosition(View v) {
        // Gives null for a null view, a view with no position tag, or a tag that is not an
        // Integer.
        if (v == null)
            return null;
        Object tag = v.getTag(R.id.tag_position);
        return tag instanceof Integer ? (Integer) tag : null;
    }

    /**
     * 클릭한 뷰에서 아이템 객체를 얻어온다.
     *
     * @param v 클릭한 뷰
     * @return 아이템 객체. 없으면 null
     */
    public Feedback getFeedback(View v) {
        if (v == null)
            return null;
        Object pos = v.getTag(R.id.tag_position);
        // Goes through getItem, so a position beyond the current list size yields null rather than
        // an exception.
        return (pos instanceof Integer) ? getItem(((Integer) pos).intValue()) : null;
    }
    
    /**
     * Linear scan that stops at the first item with a matching id; returns null if none matches or
     * the list is empty.
     */
    public Feedback getFeedback(long feedbackId) {
        Feedback result = null;
        boolean isFind = false;
        Iterator<Feedback> iterator = items.iterator();
        while(isFind == false && iterator.hasNext()) {
            Feedback feedback = iterator.next();
            if(feedbackId == feedback.getId()) {
                result = feedback;
                isFind = true;
            }
        }
        
        return result;
    }

    /**
     * 구성할 뷰들을 정의한다.
     */
    private static final class ViewHolder {
        private ViewFlipper viewFlipper;
    
        private ViewGroup commentLayout;
        private ViewGroup commentContentLayout;
        private ViewGroup blindContentLayout;

        private TextView blindStatus;
        private ImageViewEx profileThumbnail;
        private ImageViewEx commentStamp;
        private TextView nicknameText;
        private TextView commentText;
        private TextView dateText;
        private TextView showPostText;
        private TextView replyUserNickText;

        private View commentInfoLayout;
        private View decommnetLayout;
        private View replyLayout;
        private View replyIconBtn;
        private View btnLayout;
        
        private TextView decommentText;
        private View copyIconBtn;
        private View deleteIconBtn;
        private View shareIconBtn;
    }

    /**
     * Marks the item as revealed and rebinds the list, so the next bind finds blindFlag false and
     * shows the full content.
     */
    private final View.OnClickListener onClickShowPost = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            NStatHelper.sendEvent(AREA_CODE, "showpost");
            
            Object tag = v.getTag(R.id.tag_feedback);
            
            if(tag instanceof Feedback) {
                Feedback feedback = (Feedback) tag;
                feedback.setShowBlind(true);
                // Calls this adapter's override, so the cached login hash is refreshed along with
                // the rebind.
                notifyDataSetChanged();
            }
        }
    };

    /**
     * Opens the profile screen of the comment's author; the nickname listener below opens the same
     * screen.
     */
    private final View.OnClickListener onClickUserThumbnail = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            NStatHelper.sendEvent(AREA_CODE, "userthumbnail");
            
            Object object = v.getTag(R.id.tag_feedback);
            if (object instanceof Feedback) {
                Feedback feedback = (Feedback) object;

                MyFrameFragmentActivity.startActivity(owner, feedback.userHash, feedback.userNick, feedback.coverSkinType, feedback.coverHomeSkinType);
            }
        }
    };
    
    private final View.OnClickListener onClickUserName = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            NStatHelper.sendEvent(AREA_CODE, "username");
            Object object = v.getTag(R.id.tag_feedback);
            if (object instanceof Feedback) {
                Feedback feedback = (Feedback) object;

                MyFrameFragmentActivity.startActivity(owner, feedback.userHash, feedback.userNick, feedback.coverSkinType, feedback.coverHomeSkinType);
            }
        }
    };

    /**
     * Unlike the author listeners, this opens the profile of the user being replied to, using the
     * reply fields.
     */
    private final View.OnClickListener onClickReplyUser = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            NStatHelper.sendEvent(AREA_CODE, "replyusername");
            Object object = v.getTag(R.id.tag_feedback);
            if (object instanceof Feedback) {
                Feedback feedback = (Feedback) object;

                MyFrameFragmentActivity.startActivity(owner, feedback.replyUserHash, feedback.replyUserNick, feedback.replyCoverSkinType, feedback.replyCoverHomeSkinType);
            }
        }
    };

    /**
     * Opens the decomment stamp full size; it acts on an ImageView only once that view has a
     * bitmap attached.
     */
    private final View.OnClickListener decommentClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (false == v instanceof ImageView || true == ImageFactory.hasAttachedBitmap((ImageView) v)) {
                // Reads the Feedback from the plain tag that setNormal sets for decomment rows.
                Feedback feedback = (Feedback) v.getTag();

                // The Media object carries the stamp's full URL and original size, while
                // stampImage below is the URL fitted to the row's limit.
                Media media = new Media();
                media.mediaUrl = feedback.stampImage;
                media.width = feedback.stampImageWidth;
                media.height = feedback.stampImageHeight;
                
                int fitWidth = true == feedback.decomment ? commentDecommentMaxSize : commentStampMaxSize; 
                String stampImage = feedback.getInitStampImageFit(fitWidth, fitWidth);

                // Before the image screen starts, BITMAP_LIFECYCLE_EARLY is set to false on the
                // owner, and on its current fragment when that is a BaseFragment, according to
                // which base type the owner is.
                if (owner instanceof BaseFragmentActivity) {
                    ((BaseFragmentActivity) owner).BITMAP_LIFECYCLE_EARLY = false;
                    Fragment f = ((BaseFragmentActivity) owner).getCurrentFragment();
                    if (f instanceof BaseFragment) {
                        ((BaseFragment) f).BITMAP_LIFECYCLE_EARLY = false;
                    }
                } else if (owner instanceof BaseActivity) {
                    ((BaseActivity) owner).BITMAP_LIFECYCLE_EARLY = false;
                }
                // The tapped stamp view is handed to the image screen together with both image
                // descriptions.
                PostEndImageActivity.startActivity(owner, stampImage, media, (ImageView) v);
            }
        }
    };
}
