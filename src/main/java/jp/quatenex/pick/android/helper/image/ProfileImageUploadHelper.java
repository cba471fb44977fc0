/*
 * Lets a user pick an image, uploads it and makes it the main picture of their profile. The
 * selection callback set up in the constructor receives the chosen image URI. A background task
 * then uploads the decoded bitmap to get a Media object, merges that media's oid into the profile
 * image list and sends a profile update. The UploadListener hears onPreExecute first, then
 * onSuccess or onFailed. setUserProfile must be called, with a profile whose detail and image list
 * exist, before a selection completes, because the merge edits that list.
 */
package jp.quatenex.pick.android.helper.image;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.util.List;

import jp.quatenex.android.common.helper.HandyAsyncCommand;
import jp.quatenex.android.common.helper.UnauthorizedExceptionHelper;
import jp.quatenex.pick.android.api.UserProfileAPI;
import jp.quatenex.pick.android.api.helper.MultipartFormdataRequestStrategy;
import jp.quatenex.pick.android.camera.common.helper.AlbumToCropChannel;
import jp.quatenex.pick.android.model.domain.post.Media;
import jp.quatenex.pick.android.model.domain.profile.UserProfile;
import jp.quatenex.pick.android.model.domain.profile.UserProfileDetail;
import jp.quatenex.pick.android.model.domain.profile.UserProfileImage;
import jp.quatenex.pick.android.redefinition.HandyAsyncTaskRe;

public class ProfileImageUploadHelper extends CameraImageHelper {
	private static final int ASPECT_X = 1;
	private static final int ASPECT_Y = 1;
	private final String userNick;
	private final String userHash;
	private UploadListener listener;
	private UserProfile userProfile;

	public ProfileImageUploadHelper(final Activity owner, final AlbumToCropChannel.StrategyType cropStrategyType, final String userNick, final String userHash) {
		super(owner, ASPECT_X, ASPECT_Y);
		// Field initializers run before the constructor body, so selectListener already exists
		// here and becomes the callback for the image the user picks.
		setListener(selectListener);
		this.userNick = userNick;
		this.userHash = userHash;
	}

	public void setListener(final UploadListener listener) {
		this.listener = listener;
	}

	public void setUserProfile(final UserProfile userProfile) {
		this.userProfile = userProfile;
	}

	private final SelectListener selectListener = new SelectListener() {

		@Override
		public void onSelected(final Uri imageUri) {
			if (listener != null) {
				listener.onPreExecute(imageUri);
			}
			// The listener is told first, then the upload starts on a background task, so
			// onPreExecute always comes before onSuccess or onFailed.
			uploadImage(imageUri);
		}

		@Override
		public void onCancel() {
			if (listener != null) {
				listener.onFailed();
			}
		}

	};

	private void uploadImage(final Uri imageUri) {
		final HandyAsyncTaskRe task = new HandyAsyncTaskRe(owner, new HandyAsyncCommand() {

			// Set on the background side and read in onResult, this carries the server's updated
			// profile to onSuccess.
			UserProfile lastUserProfile;

			@Override
			public boolean executeExceptionSafely() {
				final Bitmap bitmap = BitmapFactory.decodeFile(imageUri.getPath());
				// 1. ObsImageUploadHelper로 이미지를 OBS에 올린다.
				final ObsImageUploadHelper obsImageUploadHelper = new ObsImageUploadHelper("u", bitmap, MultipartFormdataRequestStrategy.Type.JPG);
				final Media media = obsImageUploadHelper.exec();
				// 2. UserProfileAPI로 UserProfile을 수정하여 프로필이미지를 변경한다.
				final UserProfile updateProfile = new UserProfile();
				updateProfile.userHash = userHash;
				updateProfile.userNick = userNick;
				updateProfile.userProfileDetail = new UserProfileDetail();
				updateProfile.userProfileDetail.profileImageList = addSelectedImage(media);
				final UserProfileAPI api = new UserProfileAPI();
				lastUserProfile = api.modifyUserProfile(updateProfile);
				// Success means the update call returned a profile; a null return leads to
				// onFailed.
				return lastUserProfile != null;
			}

			@Override
			public void onResult(final boolean result, final Exception e) {
				// When the helper handles an authorization exception, neither listener callback
				// runs.
				if (!UnauthorizedExceptionHelper.processIfExceptionRaised(e, owner)) {
					if (result) {
						if (listener != null) {
							listener.onSuccess(lastUserProfile);
						}
					} else {
						if (listener != null) {
							listener.onFailed();
						}
					}
				}
			}

		});
		task.execute();
	}

	/**
	 * Adds the uploaded image as the main one in place of the last entry flagged main. It edits
	 * the list owned by userProfile in place and returns that same list; for example [A, B(main)]
	 * becomes [A, new(main)].
	 */
	private List<UserProfileImage> addSelectedImage(final Media media) {
		final UserProfileImage userProfileImage = new UserProfileImage();
		userProfileImage.oid = media.oid;
		userProfileImage.mainFlag = true;
		final List<UserProfileImage> imageList = userProfile.userProfileDetail.profileImageList;
		// Stays 0 when no entry is flagged, so in that case the first entry is the one removed.
		int mainIndex = 0;
		for (int i = 0; i < imageList.size(); i++) {
			if (imageList.get(i).mainFlag) {
				mainIndex = i;
			}
		}
		// False only for an empty list, where nothing is removed and the new image becomes the
		// sole entry.
		if (imageList.size() > mainIndex) {
			imageList.remove(mainIndex);
		}
		imageList.add(userProfileImage);
		return imageList;
	}

	public interface UploadListener {
		void onPreExecute(Uri croppedImageUri);

		void onSuccess(final UserProfile userProfile);

		void onFailed();
	}

}
