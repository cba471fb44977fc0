package jp.quatenex.pick.android.camera.common.util;

import jp.quatenex.pick.camera.R;

/**
 * 사진이 저장 완료되었을 때 수신하는 이벤트 리스너
 */
public interface PhotoSaveEventListener {

    /**
     * 사진 저장 결과
     */
    public enum SaveResultType {
        SYSTEM_ERROR(R.string.internal_storage_error),
        OUT_OF_MEMORY(R.string.exception_out_of_memory),
        CANNOT_FOUND_STORAGE(R.string.external_memory_error),
        /**
         * Unlike the other entries, this resource id is computed by CameraBitmapSaver when the
         * enum class initializes.
         */
        STORAGE_MAX(CameraBitmapSaver.getStorageErrorString()),
        SUCCEEDED(R.string.alert_saved);

        private int resId;

        SaveResultType(int textResId) {
            resId = textResId;
        }

        public int getTextResId() {
            return resId;
        }
    }

    /**
     * Invoked once per save request with the source bitmap's size, which is 0x0 when the bitmap
     * was missing.
     */
    public void onPhotoSaveComplete(SaveResultType result, int width, int height);
    // 현재 본인이 가공된 사진을 가지고 있다면, true
    public boolean isDecorated();
    // 가공된 사진이 변경되어서 재저장해야 하면 true
    public boolean isDecoChanged();
}
