/*
 * Presents a font under one locale's name as a downloadable item. The name comes from the
 * FontLocale, while the id, format and English name come from the Font. Thumbnail and full image
 * share one preview PNG URL built from the camera server base, font id, file name and version.
 * lastProgress keeps download progress between calls to the setter and getter.
 */
package jp.quatenex.pick.android.camera.resource.model;

import jp.quatenex.pick.android.camera.resource.model.attribute.ZipDownloadable;
import java.io.Serializable;

import jp.quatenex.common.android.image.BackgroundImageDownloaderEx;
import jp.quatenex.pick.android.camera.common.helper.CameraServerHelper;
import jp.quatenex.pick.android.common.model.BaseModel;

public class LocaledFont extends BaseModel implements Serializable, ZipDownloadable, DownloadableItem {
    private static final long serialVersionUID = -4137856465241137749L;

    public LocaledFont(Font font, FontLocale fontLocale) {
        this.font = font;
        this.fontLocale = fontLocale;
    }

    public Font font;

    public FontLocale fontLocale;

    public String getName() {
        return fontLocale.name;
    }

    @Override
    public long getId() {
        return font.id;
    }

    public FontFormat getFontFormat() {
        return font.fontFormatType;
    }

    public String getEnglishFontName() {
        return font.getEnglishFontName();
    }

    @Override
    public String getThumbImageUrl() {
        return getUrl();
    }

    @Override
    public String getImageUrl() {
        return getUrl();
    }

    private String getUrl() {
        // The path is appended directly to the server string; for example id 12, fileName "gothic"
        // and version 3 give "font/12/12_gothic_sn_a_3.png" after the server prefix.
        StringBuilder urlBuilder = new StringBuilder(CameraServerHelper.getServer());
        urlBuilder.append("font/").append(font.id).append("/");
        urlBuilder.append(font.id).append("_").append(font.fileName).append("_sn_a_").append(font.version).append(".png");
        return urlBuilder.toString();
    }

    @Override
    public void reserveBackgroundDownload(BackgroundImageDownloaderEx backgroundDownloader, boolean isThumbnail, int queueIdx, boolean workOnUIThread) {
        // A request that is not for the thumbnail queues nothing, because only the preview image
        // exists for fonts here.
        if (isThumbnail) {
            // 아이템 리스트를 구성을 위해 썸네일만 처리한다.
            backgroundDownloader.reserveDownload(getUrl(), 2, queueIdx, true, workOnUIThread);
        }
    }

    /**
     * Starts at 0 and is not set by the constructor; as a non-transient field it is serialized
     * with the object.
     */
    private int lastProgress = 0;

    @Override
    public int getLastProgress() {
        return lastProgress;
    }

    @Override
    public void setLastPorgress(int lastProgress) {
        this.lastProgress = lastProgress;
    }
}
