/*
 * An ArrayAdapter over Post rows. Each row shows a user's profile image and nickname plus up to
 * two thumbnails from post.latestPostList. getView reuses rows through a ViewHolder kept in the
 * view's tag. It stores the Post or SimplePost in each clickable view under R.id.tag_post, so that
 * the two shared click listeners can tell what was tapped. A user tap sends the "user" event and
 * opens the user's page. A thumbnail tap sends "photo" and hands the SimplePost to onPostListener,
 * which must be set for thumbnails to react.
 */
package jp.quatenex.pick.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.fragmentactivity.MyFrameFragmentActivity;
import jp.quatenex.pick.android.helper.image.FadeInOnUniqueImageLoadListener;
import jp.quatenex.pick.android.helper.list.PostListHelper;
import jp.quatenex.pick.android.imagefactory.ImageFactory;
import jp.quatenex.pick.android.model.domain.post.Post;
import jp.quatenex.pick.android.model.domain.post.SimplePost;
import jp.quatenex.pick.android.nstat.NStatHelper;

/**
 * Hot users list: one row per user (the list's Post carries the user), with the profile image,
 * the nickname and thumbnails of the user's latest posts. A thumbnail opens that post, the
 * profile opens the user's page.
 */
public class PostListUsersAdapter extends ArrayAdapter<Post> {
	/**
	 * The number of thumbnail slots. getView binds exactly post_image_1 and post_image_2, so
	 * changing this value needs matching ids in the layout and in getView.
	 */
	private static final int RECENT_IMAGE_SIZE = 2;

	private final Context owner;
	private final LayoutInflater inflater;
	private final int groupId;
	private final String areaCode;
	/**
	 * Pixel sizes from dimens: the profile image width and the thumbnail side. They choose the
	 * fitted image URLs and are also exposed to callers.
	 */
	private final int mainItemSize;
	private final int subItemSize;

	/**
	 * There are separate listeners for thumbnails and profile images. Each keeps its own URL set,
	 * and clearFadeInEffect empties both.
	 */
	private final FadeInOnUniqueImageLoadListener imageLoadListener;
	private final FadeInOnUniqueImageLoadListener profileImageLoadListener;

	private PostListHelper.OnPostListener onPostListener;

	private static final class ViewHolder {
		ImageView profileImageView;
		TextView userNickTextView;
		ImageView[] recentImageView = new ImageView[RECENT_IMAGE_SIZE];
	}

	public PostListUsersAdapter(Context owner, int groupId, List<Post> list, String areaCode) {
		super(owner, 0, list);
		this.owner = owner;
		this.inflater = LayoutInflater.from(owner);
		this.groupId = groupId;
		this.areaCode = areaCode;
		this.mainItemSize = owner.getResources().getDimensionPixelSize(R.dimen.post_list_profile_width);
		this.subItemSize = owner.getResources().getDimensionPixelSize(R.dimen.post_list_users_recent_image_size);
		this.imageLoadListener = new FadeInOnUniqueImageLoadListener(0, R.drawable.default_146);
		this.profileImageLoadListener = new FadeInOnUniqueImageLoadListener(0, R.drawable.default_146, R.drawable.list_profile_box_120x120_default);
	}

	public void setOnPostListener(PostListHelper.OnPostListener onPostListener) {
		this.onPostListener = onPostListener;
	}

	public int getMainItemSize() {
		return mainItemSize;
	}

	public int getSubItemSize() {
		return subItemSize;
	}

	public void clearFadeInEffect() {
		imageLoadListener.clearUrlSet();
		profileImageLoadListener.clearUrlSet();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.post_list_userview_item, parent, false);
			holder = new ViewHolder();
			holder.profileImageView = (ImageView) convertView.findViewById(R.id.profile_image);
			holder.userNickTextView = (TextView) convertView.findViewById(R.id.user_nick_text);
			holder.recentImageView[0] = (ImageView) convertView.findViewById(R.id.post_image_1);
			holder.recentImageView[1] = (ImageView) convertView.findViewById(R.id.post_image_2);
			// Listeners are attached once, when the row is inflated. They read the item from the
			// view's tag at click time, so a recycled row only needs new tags.
			holder.profileImageView.setOnClickListener(onClickUser);
			holder.userNickTextView.setOnClickListener(onClickUser);
			for (ImageView imageView : holder.recentImageView) {
				imageView.setOnClickListener(onClickPost);
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// PreLoadingRunner reads the row position from here
		convertView.setTag(R.id.tag_position, position);

		Post post = getItem(position);
		// Asks for a profile image URL fitted to mainItemSize, the profile width.
		ImageFactory.loadImageSmall(groupId, post.getInitUserProfileUrlFit(mainItemSize), holder.profileImageView, profileImageLoadListener);
		holder.userNickTextView.setText(post.userNick);
		holder.profileImageView.setTag(R.id.tag_post, post);
		holder.userNickTextView.setTag(R.id.tag_post, post);

		List<SimplePost> recentPosts = post.latestPostList;
		for (int i = 0; i < RECENT_IMAGE_SIZE; i++) {
			ImageView imageView = holder.recentImageView[i];
			// Example: with a one-post latestPostList, slot 0 shows that post and slot 1 is
			// hidden; a null list hides both slots. Hidden slots drop their tag and image so a
			// recycled row can't show or open the previous user's post. INVISIBLE keeps the slot's
			// space.
			if (recentPosts != null && i < recentPosts.size()) {
				SimplePost recentPost = recentPosts.get(i);
				imageView.setVisibility(View.VISIBLE);
				imageView.setTag(R.id.tag_post, recentPost);
				ImageFactory.loadImageSmall(groupId, recentPost.getInitMediaThumbnailUrlFit(subItemSize, subItemSize), imageView, imageLoadListener);
			} else {
				imageView.setVisibility(View.INVISIBLE);
				imageView.setTag(R.id.tag_post, null);
				imageView.setImageDrawable(null);
			}
		}
		return convertView;
	}

	private final View.OnClickListener onClickUser = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Object tag = v.getTag(R.id.tag_post);
			// instanceof is false for a missing tag, so an untagged view ignores the tap.
			if (tag instanceof Post) {
				NStatHelper.sendEvent(areaCode, "user");
				Post post = (Post) tag;
				MyFrameFragmentActivity.startActivity(owner, post.userHash, post.userNick, post.coverSkinType, post.coverHomeSkinType);
			}
		}
	};

	private final View.OnClickListener onClickPost = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Object tag = v.getTag(R.id.tag_post);
			// Hidden slots carry a null tag and ignore taps. Nothing happens until
			// setOnPostListener has been called.
			if (tag instanceof SimplePost && onPostListener != null) {
				NStatHelper.sendEvent(areaCode, "photo");
				onPostListener.startPostEndActivity((SimplePost) tag);
			}
		}
	};
}
