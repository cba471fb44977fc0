/*
 * Builds sample-image URLs on the camera server from the resource type path, the resource code and
 * the image name. A blank image name yields "" instead of a URL.
 */
package jp.quatenex.pick.android.camera.deco.util;

import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.pick.android.camera.common.helper.CameraServerHelper;
import jp.quatenex.pick.android.camera.common.model.ResourceType;
import jp.quatenex.pick.android.camera.resource.model.AbstractSectionDetail;

public class ImageUrlRuleUtil {

    /**
     * @param resourceCode stamp Set id or theme id
     */
    public static String getSampleUrl(long resourceCode, ResourceType resourceType,
            String imageName) {
        String url = "";

        if (StringUtils.isBlank(imageName)) {
            return url;
        }

        // For example, a resource code of 12 and an image name of a give server + urlPath +
        // "/12/a.jpg".
        StringBuilder sb = new StringBuilder(CameraServerHelper.getServer());
        sb.append(resourceType.urlPath);
        sb.append("/");
        sb.append(resourceCode);
        sb.append("/");
        sb.append(imageName);
        sb.append(".jpg");
        url = sb.toString();

        return url;
    }

    public static String getThmbnailSampleUrl(long resourceCode, ResourceType resourceType,
            AbstractSectionDetail.SampleImageType type, String imageName) {
        String url = "";
        if (StringUtils.isBlank(imageName)) {
            return url;
        }

        StringBuilder sb = new StringBuilder(CameraServerHelper.getServer());
        sb.append(resourceType.urlPath);
        sb.append("/");
        sb.append(resourceCode);
        sb.append("/");
        sb.append(imageName);
        // The thumbnail form inserts "_" and the sample type's value before the extension, giving
        // for example "a_" + value + ".jpg".
        sb.append("_");
        sb.append(type.value);
        sb.append(".jpg");
        url = sb.toString();

        return url;
    }
}
