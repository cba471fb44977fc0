/*
 * Download service specialised to stamp section details, adding no methods.
 */
package jp.quatenex.pick.android.camera.resource.service;

import jp.quatenex.pick.android.camera.resource.model.stamp.StampSectionDetail;

public interface StampSectionDownloadService extends DownloadService<StampSectionDetail>{

}
