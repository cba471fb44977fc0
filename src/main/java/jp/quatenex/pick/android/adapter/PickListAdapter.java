/*
 * Binds a list of Pick entries to list rows, each showing the picker's profile image, nickname,
 * date text and up to MAX_RECENT_POST_SIZE recent post thumbnails. getView reuses the ItemHolder
 * cached in a recycled row's tag, or else inflates a new row and caches its child views there. The
 * Pick bound to a row is stored as the tag of the row's profile image. The one shared click
 * listener reads that tag back and starts MyFrameFragmentActivity for that user, first sending an
 * event under the area code given to setAreaCode.
 */
package jp.quatenex.pick.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.fragmentactivity.MyFrameFragmentActivity;
import jp.quatenex.pick.android.helper.image.FadeInOnUniqueImageLoadListener;
import jp.quatenex.pick.android.imagefactory.ImageFactory;
import jp.quatenex.pick.android.model.domain.pick.Pick;
import jp.quatenex.pick.android.model.domain.post.SimplePost;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.android.util.DateUtils;

public class PickListAdapter extends BaseAdapter {
    
    /**
     * Holds a row's child views so recycled rows skip the findViewById lookups; it is stored as
     * the row view's tag.
     */
    private static final class ItemHolder {
        TextView dateDiff;
        
        ImageView userImage;
        TextView userNick;
        
        ImageView[] postImage = new ImageView[MAX_RECENT_POST_SIZE];
    }
    
    /**
     * Must equal the number of thumbnail views getView looks up (two), or the extra postImage
     * slots stay null when getView sets their visibility.
     */
    public static final int MAX_RECENT_POST_SIZE = 2; 
    
    private final Context owner;
    private final int groupId;
    private final LayoutInflater inflater;
    private final List<Pick> pickList;
    
    private final FadeInOnUniqueImageLoadListener imageLoadListener;
    private final FadeInOnUniqueImageLoadListener profileImageLoadListener;
    
    protected int profileImageRawSize;
    protected int mediaImageRawSize;
    
    private String areaCode = null;
    
    public PickListAdapter(Context context, int groupId, List<Pick> userList) {
        owner = context;
        this.groupId = groupId;
        inflater = LayoutInflater.from(context);
        pickList = userList;
        
        imageLoadListener = new FadeInOnUniqueImageLoadListener(0, R.drawable.default_146);
        profileImageLoadListener = new FadeInOnUniqueImageLoadListener(0, R.drawable.default_146, R.drawable.list_profile_box_80x80_default);
        // Media thumbnails are requested at the same pixel size as the profile image, taken from
        // the recent_thumbnail dimension.
        profileImageRawSize = owner.getResources().getDimensionPixelSize(R.dimen.recent_thumbnail);
        mediaImageRawSize = profileImageRawSize;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Pick data = pickList.get(position);
        ItemHolder holder = new ItemHolder();
        // Only a view carrying a holder tag was built by this adapter, so its holder is reused and
        // the one created above is dropped; a null or untagged view gets a freshly inflated row.
        if(convertView != null && convertView.getTag() != null) {
            holder = (ItemHolder)convertView.getTag();
        } else {
            convertView = inflater.inflate(R.layout.pick_list_item, parent, false);
            holder.userImage = (ImageView)convertView.findViewById(R.id.pick_user_image);
            holder.userNick = (TextView)convertView.findViewById(R.id.pick_user_nick_text);
            holder.dateDiff = (TextView)convertView.findViewById(R.id.pick_date_diff_text);
            
            holder.postImage[0] = (ImageView)convertView.findViewById(R.id.pick_post_image_1);
            holder.postImage[1] = (ImageView)convertView.findViewById(R.id.pick_post_image_2);
            
            convertView.setTag(holder);
        }
        
        ImageFactory.loadImageSmall(groupId, data.getInitUserProfileUrlFit(profileImageRawSize), holder.userImage, profileImageLoadListener);
        holder.userNick.setText(data.userNick);
        if(data.created != null) {
            holder.dateDiff.setText(DateUtils.getDateString(data.created));
        }
        
        //최근 포스트를 MAX_RECENT_POST_SIZE개까지 순차적으로 삽입
        int postDataSize = data.userRecentPosts.size();
        // Visibility is set on every bind because rows are recycled. With one recent post, i=0
        // loads and shows image 0, then i=1 hides image 1 and breaks. With no posts, both images
        // are hidden at i=0. With three or more posts, only the first two are shown.
        int i = 0;
        for(; i<MAX_RECENT_POST_SIZE; i++) {
            if(i < postDataSize) {
                SimplePost postData = data.userRecentPosts.get(i);
                ImageFactory.loadImageSmall(groupId, postData.getInitMediaThumbnailUrlFit(mediaImageRawSize, mediaImageRawSize), holder.postImage[i], imageLoadListener);
                holder.postImage[i].setVisibility(View.VISIBLE);
            } else {
                //포스트가 부족할 경우, 나머지 이미지를 gone처리
                for(int j=i; j<MAX_RECENT_POST_SIZE; j++) {
                    holder.postImage[j].setVisibility(View.GONE);
                }
                break;
            }
        }
        
        // The click listener finds this tag through the row's pick_user_image view, so it must be
        // set on every bind.
        holder.userImage.setTag(data);

        //클릭 리스너를 붙이는 곳
        convertView.setOnClickListener(onClickListener);
        
        return convertView;   
    }
    
    //픽한 사용자의 화면으로 진입하는 리스너
    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // areaCode stays null until setAreaCode is called, and it is passed on as it is.
            NStatHelper.sendEvent(PickListAdapter.this.areaCode, "pickeduser");
            // v is the row view the listener was attached to, so this lookup reaches the Pick
            // tagged in getView.
            Pick userProfile = (Pick)v.findViewById(R.id.pick_user_image).getTag();
            
            MyFrameFragmentActivity.startActivity(owner, userProfile.userHash, userProfile.userNick, userProfile.coverSkinType, userProfile.coverHomeSkinType);
        }
    };
    
    @Override
    public Object getItem(int position) {
        return pickList.get(position);
    }
    
    @Override
    public int getCount() {
        return pickList.size();
    }
    
    @Override
    public long getItemId(int position) {
        // The id is simply the position, so ids are not stable across list changes.
        return position;
    }
    
    public int getProfileImageRawSize() {
        return profileImageRawSize;
    }
    
    /**
     * Returns mediaImageRawSize, which the constructor sets equal to the profile image size.
     */
    public int getMediaImageNearestResize() {
        return mediaImageRawSize;
    }
    
    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }
    
    /**
     * Clears the URL sets held by both fade-in listeners.
     */
    public void clearFadeInEffect() {
        if(imageLoadListener != null) imageLoadListener.clearUrlSet();
        if(profileImageLoadListener != null) profileImageLoadListener.clearUrlSet();
    }
}
