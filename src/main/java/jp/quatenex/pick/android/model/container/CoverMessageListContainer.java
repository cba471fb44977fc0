/*
 * Extends the list container with a cover-message background image and caches a resized URL for
 * it. getInitBGImageUrlFitMig builds that URL from either the OBS source or the plain image URL,
 * and reuses it while the requested size stays the same. copy and mergeMore bring over the
 * background fields from another container of this type. They also clear the cache, so the next
 * call rebuilds the URL.
 */
package jp.quatenex.pick.android.model.container;

import android.text.TextUtils;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.pick.android.helper.ImageUrlBuilder;
import jp.quatenex.pick.android.model.able.Identifiable;
import jp.quatenex.pick.android.model.type.StatusType;
import jp.quatenex.pick.android.util.StringUtils;

public class CoverMessageListContainer<T extends Identifiable> extends ListContainer<T> {

  private static final long serialVersionUID = 5176575419457445177L;

  public StatusType         messageBGImageStatus;

  public String             messageBGImageURL;

  public int                messageBGImageWidth;

  public int                messageBGImageHeight;

  public String             messageBGOBSImageURL;

  /**
   * Cached result for the last requested size; null means it must be rebuilt.
   */
  private String            bgImageURLFit       = null;

  /**
   * The width and height the cache was built for; both start at 0.
   */
  private int               bgImageFitMigWidth  = 0;

  private int               bgImageFitMigHeight = 0;

  public String getInitBGImageUrlFitMig(int maxWidth, int maxHeight) {
    // Rebuilds when no URL is cached or the requested size differs from the stored one. In debug
    // builds the stored size is never updated and stays at its last value, 0 at first, so a
    // request of any other size rebuilds on every call.
    if (this.bgImageURLFit == null || this.bgImageFitMigWidth != maxWidth || this.bgImageFitMigHeight != maxHeight) {
      if (!AppConfig.isDebug()) {
        this.bgImageFitMigWidth = maxWidth;
        this.bgImageFitMigHeight = maxHeight;
      }

      // The OBS URL takes priority over the plain URL. With neither, an empty string is cached;
      // because it is non-null, it counts as built.
      if(!TextUtils.isEmpty(this.messageBGOBSImageURL)) {
        this.bgImageURLFit = ImageUrlBuilder.buildObsUrl(this.messageBGOBSImageURL, maxWidth, maxHeight);
      } else if (!TextUtils.isEmpty(this.messageBGImageURL)) {
        // Only the plain-URL path also passes the image's own width and height to the builder.
        this.bgImageURLFit =
            ImageUrlBuilder.buildMig(this.messageBGImageURL, this.messageBGImageWidth, this.messageBGImageHeight,
                maxWidth, maxHeight, false, true);
      } else {
        this.bgImageURLFit = "";
      }
    }
    return this.bgImageURLFit;
  }

  public boolean isShowBGImage() {
    // Requires RELEASE status and a non-empty plain URL; the OBS URL is not checked here.
    return StatusType.RELEASE == messageBGImageStatus && !StringUtils.isEmpty(messageBGImageURL);
  }
  
  @Override
  public void copy(ListContainer<T> anotherList) {
    super.copy(anotherList);
    copyMessageValue(anotherList);
  }
  
  @Override
  public void mergeMore(ListContainer<T> anotherList) {
    super.mergeMore(anotherList);
    copyMessageValue(anotherList);
  }
  
  @SuppressWarnings("rawtypes")
  private void copyMessageValue(ListContainer<T> anotherList) {
    // Only a source of this same type has background fields; for any other container they stay as
    // they are. Setting bgImageURLFit to null forces the next getInitBGImageUrlFitMig call to
    // rebuild.
    if(anotherList instanceof CoverMessageListContainer) {
      CoverMessageListContainer<T> source = (CoverMessageListContainer) anotherList;
      this.messageBGImageStatus = source.messageBGImageStatus;
      this.messageBGImageURL = source.messageBGImageURL;
      this.messageBGOBSImageURL = source.messageBGOBSImageURL;
      this.messageBGImageWidth = source.messageBGImageWidth;
      this.messageBGImageHeight = source.messageBGImageHeight;
      this.bgImageURLFit = null;
    }
  }
}
