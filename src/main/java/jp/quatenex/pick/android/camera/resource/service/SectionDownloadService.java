/*
 * Download service contract for manual sections, typed to ManualSection items.
 */
package jp.quatenex.pick.android.camera.resource.service;

import jp.quatenex.pick.android.camera.resource.model.ManualSection;

public interface SectionDownloadService extends DownloadService<ManualSection> {
}
