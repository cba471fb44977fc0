/*
 * Provides default implementations of the image load and task listener interfaces, so callers
 * override only the callbacks they need. Most callbacks do nothing. SimpleOnImageLoadListener sets
 * a fixed drawable resource on the ImageView at initialization, on an invalid URL and on a failed
 * load. It also reports two managed flags that default to true and can be changed through setters.
 */
package jp.quatenex.pick.android.imagefactory;

import android.widget.ImageView;

import jp.quatenex.pick.android.imagefactory.annotation.CallbackOnUiThread;
import jp.quatenex.pick.android.imagefactory.provider.ImageProvider;
import jp.quatenex.pick.android.imagefactory.provider.TaskManager;

public class OnFactoryListener {
    public static class SimpleOnImageLoadListener implements ImageProvider.OnImageLoadListener {
        /**
         * Resource ids are fixed at construction; the no-argument constructor leaves all three at
         * 0.
         */
        protected final int initialResId;
        protected final int failureResId;
        protected final int invalidUrlResId;
        protected boolean isManagedBitmap = true;
        protected boolean isManagedAdapterView = true;

        public SimpleOnImageLoadListener() {
            this.initialResId = 0;
            this.failureResId = 0;
            this.invalidUrlResId = 0;
        }

        /**
         * This form reuses failureResId for invalid URLs, so onInvalidUrl and a failed onLoaded
         * show the same image.
         */
        public SimpleOnImageLoadListener(int initialResId, int failureResId) {
            this.initialResId = initialResId;
            this.failureResId = failureResId;
            this.invalidUrlResId = failureResId;
        }

        public SimpleOnImageLoadListener(int initialResId, int failureResId, int invalidUrlResId) {
            this.initialResId = initialResId;
            this.failureResId = failureResId;
            this.invalidUrlResId = invalidUrlResId;
        }

        @Override
        @CallbackOnUiThread
        public void onPreExecute(String url, ImageView iv) {
        }

        @Override
        @CallbackOnUiThread
        public void onInvalidUrl(String url, ImageView iv) {
            // The download-only calls pass a null ImageView, which makes this a no-op.
            if (iv != null) {
                iv.setImageResource(invalidUrlResId);
            }
        }

        @Override
        @CallbackOnUiThread
        public void onAlreadyLoaded(String url, ImageView iv, String filePath) {
        }

        @Override
        @CallbackOnUiThread
        public void onMemoryLoaded(String url, ImageView iv, String filePath) {
        }

        @Override
        @CallbackOnUiThread
        public void onInitialize(String url, ImageView iv) {
            if (iv != null) {
                iv.setImageResource(initialResId);
            }
        }

        @Override
        @CallbackOnUiThread
        public void onLoaded(boolean success, String url, ImageView iv, String filePath) {
            // Successful loads leave the view untouched here; only a failure with a non-null view
            // swaps in failureResId.
            if (!success && iv != null) {
                iv.setImageResource(failureResId);
            }
        }

        /**
         * bitmap을 관리 대상으로 할지 여부를 반환합니다. 기본값은 true입니다.
         */
        @Override
        public boolean isManagedBitmap() {
            return isManagedBitmap;
        }

        @Override
        public boolean isManagedAdapterView() {
            return isManagedAdapterView;
        }

        /**
         * Unlike the resource ids, these two flags stay mutable after construction.
         */
        public void setManagedBitmap(boolean isManagedBitmap) {
            this.isManagedBitmap = isManagedBitmap;
        }

        public void setManagedAdapterView(boolean isManagedAdapterView) {
            this.isManagedAdapterView = isManagedAdapterView;
        }
    }

    public static class SimpleOnTaskRunListener implements TaskManager.OnTaskListener {
        /**
         * Does nothing on each running notification; subclass it to react to the thread hash code.
         */
        @Override
        @CallbackOnUiThread
        public void onRunning(int threadHashCode) {
        }
    }
}
