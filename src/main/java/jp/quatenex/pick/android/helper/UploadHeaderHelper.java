/*
 * Shows one row per upload in a vertical container that a list uses as its header, and keeps the
 * rows in step with callbacks from the UploadLocalProvider singleton. initUploadHeaderLayout must
 * run first: it stores the activity, creates the container and registers the listener. Each
 * updateState callback, and each provider result fetched by restoreBitmap, rebuilds every row from
 * an UploadState, recycling the old thumbnails first. Per-upload callbacks find a row's view
 * holder by upload id and switch which of its three sub-layouts is visible. callOnResume and
 * callOnStop register and unregister the listener, and reload or free the thumbnails.
 */
package jp.quatenex.pick.android.helper;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.dialogfragment.AlertDialogFragment;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.android.upload.UploadLocalProvider;
import jp.quatenex.pick.android.upload.UploadState;

public class UploadHeaderHelper {
    public static final String TAG = "UploadHeaderHelper";

    private static final LogObject LOG = new LogObject(TAG);

    private FragmentActivity activity;

    private LinearLayout uploadHeaderLayout;

    /**
     * Dialog opened by the most recent confirmCancel, kept so completed() can close it if that
     * upload finishes while the dialog is open.
     */
    private AlertDialogFragment confirmCancelDialog = null;

    /**
     * Upload id of the most recent cancel dialog; 0 means none, so completed() never matches id 0.
     */
    private int currnetConfirmCancelId = 0;

    /**
     * uploadHeaderLayout에 필요한 모든 이미지 작업이 끝났을 경우
     * uploadHeaderLayout을 사용자가 선택할 수 있도록 해야한다.
     */
    private boolean waitReactCompleteAll = false;

    /**
     * Optional; while it is null, flushed() does not set waitReactCompleteAll and rebuilds send no
     * notification.
     */
    private UploadHeaderListener uploadHeaderListener = null;

    /**
     * layoutInflateComplete runs after every rebuild that passes the guards in
     * inflateUploadHeaderLayout; uploadCompleteAll runs from flushed().
     */
    public interface UploadHeaderListener {
        void layoutInflateComplete();
        void uploadCompleteAll();
    }

    /**
     * Receives provider events only between registration and callOnStop. Per-upload events whose
     * id has no row in uploadItems are ignored.
     */
    private UploadLocalProvider.UpdateStateListener updateStateListener = new UploadLocalProvider.UpdateStateListener() {
        @Override
        public void flushed() {
            LOG.debug(String
                    .format("UploadHeaderHelper$UpdateStateListener.flushed()"));

            // 업로드의 모든 과정이 다 끝났을 경우
            if (null != uploadHeaderListener) {
                // Blocks every later rebuild until reactCompleteAll clears it, so the finished
                // rows stay on screen while the listener reacts.
                waitReactCompleteAll = true;

                uploadHeaderListener.uploadCompleteAll();
            }
        }

        @Override
        public void added(int id) {
            LOG.debug(String.format(
                    "UploadHeaderHelper$UpdateStateListener.added(id:%d)", id));
        }

        @Override
        public void deleted(int id) {
            LOG.debug(String
                    .format("UploadHeaderHelper$UpdateStateListener.deleted(id:%d)",
                            id));
        }

        @Override
        public void progress(int id, int progress) {
            LOG.debug(String
                    .format("UploadHeaderHelper$UpdateStateListener.updateProgress(id:%d, progress:%d)",
                            id, progress));

            UploadItemViewHolder uivh = uploadItems.get(id);

            if (null != uivh) {
                // A negative value means the amount is unknown: the bar becomes indeterminate and
                // the percentage text keeps its last value. For progress 42 the bar shows 42 and
                // the text is "42" followed by the upload_percentage string.
                if (0 <= progress) {
                    uivh.progressUpload.setIndeterminate(false);
                    uivh.progressUpload.setProgress(progress);

                    uivh.progressPercentage.setText(String.valueOf(progress)
                            + activity.getString(R.string.upload_percentage));
                } else {
                    uivh.progressUpload.setIndeterminate(true);
                }
            }
        }

        @Override
        public void begin(int id) {
            LOG.debug(String.format(
                    "UploadHeaderHelper$UpdateStateListener.begin(id:%d)", id));

            UploadItemViewHolder uivh = uploadItems.get(id);

            if (null != uivh) {
                uivh.completeLayout.setVisibility(View.GONE);
                uivh.errorLayout.setVisibility(View.GONE);
                uivh.progressLayout.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void completed(int id) {
            LOG.debug(String
                    .format("UploadHeaderHelper$UpdateStateListener.completed(id:%d)",
                            id));

            UploadItemViewHolder uivh = uploadItems.get(id);

            if (null != uivh) {
                uivh.completeLayout.setVisibility(View.VISIBLE);
                uivh.errorLayout.setVisibility(View.GONE);
                uivh.progressLayout.setVisibility(View.GONE);
            }

            // The dialog asks about cancelling this exact upload, so once it has completed the
            // question is closed. The reference and id are not cleared here.
            if (0 != currnetConfirmCancelId &&
                id == currnetConfirmCancelId &&
                null != confirmCancelDialog) {
                confirmCancelDialog.dismissAllowingStateLossRe();
            }
        }

        @Override
        public void failed(int id) {
            LOG.debug(String
                    .format("UploadHeaderHelper$UpdateStateListener.failed(id:%d)",
                            id));

            UploadItemViewHolder uivh = uploadItems.get(id);

            if (null != uivh) {
                uivh.completeLayout.setVisibility(View.GONE);
                uivh.errorLayout.setVisibility(View.VISIBLE);
                uivh.progressLayout.setVisibility(View.GONE);
            }
        }

        @Override
        public void updateState(UploadState uploadState) {
            LOG.debug(String
                    .format("UploadHeaderHelper$UpdateStateListener.updateState()"));

            // Full rebuild of all rows, subject to the guards in inflateUploadHeaderLayout.
            inflateUploadHeaderLayout(uploadState);
        }

        @Override
        public void notifyMessage(int id, String message) {
            LOG.debug(String
                    .format("UploadHeaderHelper$UpdateStateListener.notifyMessage(id:%d, progress:%s)",
                            id, message));

            UploadItemViewHolder uivh = uploadItems.get(id);

            if (null != uivh) {
                String format = activity.getString(R.string.upload_fail);

                // upload_fail is a format string whose argument is the provider's message.
                uivh.errorMessage.setText(String.format(Locale.US, format, message));
            }
        }
    };

    /**
     * View references for one row. Each instance is also set as its row's tag so that
     * releaseBitmap can reach the thumbnail through the container's children.
     */
    public static class UploadItemViewHolder {
        public ImageView uploadThumbnail;

        public ViewGroup completeLayout;

        public ViewGroup errorLayout;
        public TextView errorMessage;
        public ImageView errorRetry;
        public ImageView errorCancel;

        public ViewGroup progressLayout;
        public ProgressBar progressUpload;
        public TextView progressPercentage;
        public ImageView progressCancel;
    }

    /**
     * Upload id to row holder. It is cleared and refilled on every rebuild; if an id appears twice
     * in a state list, the later row replaces the earlier one, so callbacks update only that later
     * row.
     */
    private SparseArray<UploadItemViewHolder> uploadItems = new SparseArray<UploadItemViewHolder>();

    /**
     * Clears the hold set by flushed() and fetches state again, which rebuilds the rows.
     */
    public void reactCompleteAll() {
        waitReactCompleteAll = false;
        refresh();
    }

    public void setUploadHeaderListener(UploadHeaderListener listener) {
        this.uploadHeaderListener = listener;
    }

    /**
     * Must precede any rebuild, which returns early while activity is null.
     * AbsListView.LayoutParams are used because the container is added to a list. The returned
     * container is empty until the first state arrives.
     */
    public LinearLayout initUploadHeaderLayout(FragmentActivity activity) {
        this.activity = activity;

        uploadHeaderLayout = new LinearLayout(activity);
        uploadHeaderLayout.setOrientation(LinearLayout.VERTICAL);
        uploadHeaderLayout.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        uploadHeaderLayout.setClickable(true);

        UploadLocalProvider ulp = UploadLocalProvider.getInstance();
        ulp.addUpdataDataListener(updateStateListener);

        return uploadHeaderLayout;
    }

    /**
     * Returns without rebuilding or notifying when the state is null, the activity is not set, or
     * a flushed() hold is pending.
     */
    private void inflateUploadHeaderLayout(UploadState uploadState) {
        if (uploadState == null) {
            return;
        }

        // activity가 set되지 않았을 수 있다.
        if (null == activity) {
            return;
        }

        if (true == waitReactCompleteAll) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(activity);

        if (null != uploadHeaderLayout) {
            // Thumbnails are recycled before removeAllViews because releaseBitmap finds them
            // through the container's current children; once the children are removed, those
            // bitmaps can no longer be reached here.
            releaseBitmap();
            uploadHeaderLayout.removeAllViews();
            uploadItems.clear();

            List<UploadState.State> stateList = uploadState.getStateList();
            // One row per State, in list order.
            for (UploadState.State state : stateList) {
                View child = inflateUploadItem(inflater, state);
                uploadHeaderLayout.addView(child, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        }

        // Runs even when the container is null and no rows were built.
        if (null != uploadHeaderListener) {
            uploadHeaderListener.layoutInflateComplete();
        }
    }

    public void refresh() {
        restoreBitmap();
    }

    public void callOnResume() {
        UploadLocalProvider ulp = UploadLocalProvider.getInstance();
        ulp.addUpdataDataListener(updateStateListener);

        restoreBitmap();
    }

    /**
     * Loads the provider's current state; the callback rebuilds only when the result is an
     * UploadState, so a null or other result leaves the rows as they are.
     */
    private void restoreBitmap() {
        UploadLocalProvider ulp = UploadLocalProvider.getInstance();
        ulp.getUploadState(new UploadLocalProvider.GetResultListener() {
            @Override
            public void result(Object result) {
                if (result instanceof UploadState) {
                    inflateUploadHeaderLayout((UploadState) result);
                }
            }
        });
    }

    /**
     * After this the rows remain but have no thumbnails and no longer receive updates until
     * callOnResume registers again and rebuilds them.
     */
    public void callOnStop() {
        UploadLocalProvider ulp = UploadLocalProvider.getInstance();
        ulp.removeUpdateDataListener(updateStateListener);

        releaseBitmap();
    }

    // 이전에 uploadHeaderLayout에 inflate한 뷰의 비트맵을 제거한다.
    private void releaseBitmap() {
        // Nothing to free before initUploadHeaderLayout has created the container.
        if (null == uploadHeaderLayout) {
            return;
        }

        int childCount = uploadHeaderLayout.getChildCount();

        for (int i = 0; i < childCount; ++i) {
            View child = uploadHeaderLayout.getChildAt(i);
            Object object = child.getTag();

            if (object instanceof UploadItemViewHolder) {
                UploadItemViewHolder uivh = (UploadItemViewHolder) object;
                Drawable drawable = uivh.uploadThumbnail.getDrawable();

                if (drawable instanceof BitmapDrawable) {
                    BitmapDrawable bd = (BitmapDrawable) drawable;
                    Bitmap thumbnail = bd.getBitmap();

                    if (null != thumbnail) {
                        // Frees the pixel memory, then clears the ImageView so it does not try to
                        // draw a recycled bitmap.
                        thumbnail.recycle();
                        uivh.uploadThumbnail.setImageDrawable(null);
                    }
                }
            }
        }
    }

    private View inflateUploadItem(LayoutInflater inflater,
            UploadState.State state) {
        UploadItemViewHolder uivh = new UploadItemViewHolder();

        // Inflated without a parent; the caller adds it with its own layout params.
        View child = inflater.inflate(R.layout.upload_progress_item, null);
        child.setTag(uivh);

        uivh.uploadThumbnail = (ImageView) child
                .findViewById(R.id.upload_thumbnail);

        uivh.completeLayout = (ViewGroup) child
                .findViewById(R.id.complete_layout);

        uivh.errorLayout = (ViewGroup) child.findViewById(R.id.error_layout);
        uivh.errorMessage = (TextView) child.findViewById(R.id.error_message);
        uivh.errorRetry = (ImageView) child.findViewById(R.id.error_retry);
        uivh.errorCancel = (ImageView) child.findViewById(R.id.error_cancel);

        uivh.progressLayout = (ViewGroup) child
                .findViewById(R.id.progress_layout);
        uivh.progressUpload = (ProgressBar) child
                .findViewById(R.id.progress_upload);
        uivh.progressPercentage = (TextView) child
                .findViewById(R.id.progress_percentage);
        uivh.progressCancel = (ImageView) child
                .findViewById(R.id.progress_cancel);

        // image
        String thumbnailPath = state.getThumbnailPath();
        // Null or empty paths skip decoding. If decodeFile cannot read the file it returns null,
        // and the ImageView is left empty.
        if (null != thumbnailPath && 0 != thumbnailPath.length()) {
            Bitmap thumbnail = BitmapFactory.decodeFile(thumbnailPath);
            uivh.uploadThumbnail.setImageBitmap(thumbnail);
        }

        // progress
        int progress = state.getProgress();
        uivh.progressUpload.setProgress(progress);
        uivh.progressPercentage.setText(String.valueOf(progress)
                + activity.getString(R.string.upload_percentage));

        // error
        if (4 == state.getState()) {
            String format = activity.getString(R.string.upload_fail);
            uivh.errorMessage.setText(String.format(Locale.US, format, state.getMessage()));
        }

        // The State is kept as the button's tag and the click handler reads the id from it. retry
        // is called with true, and a retry analytics event is sent.
        uivh.errorRetry.setTag(state);
        uivh.errorRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object object = v.getTag();
                if (object instanceof UploadState.State) {
                    int id = ((UploadState.State) object).getId();
                    UploadLocalProvider ulp = UploadLocalProvider.getInstance();
                    ulp.retry(id, true);
                    NStatHelper.sendEvent("fds_new", "retry");
                }
            }
        });

        uivh.errorCancel.setTag(state);
        // Cancelling from the error row opens the confirmation and sends an analytics event; the
        // progress row's cancel below only opens the confirmation.
        uivh.errorCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object object = v.getTag();
                if (object instanceof UploadState.State) {
                    int id = ((UploadState.State) object).getId();
                    confirmCancel(id);
                    NStatHelper.sendEvent("fds_new", "cancelupload");
                }
            }
        });

        // progress
        uivh.progressCancel.setTag(state);
        uivh.progressCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object object = v.getTag();
                if (object instanceof UploadState.State) {
                    int id = ((UploadState.State) object).getId();
                    confirmCancel(id);
                }
            }
        });

        // State 2 shows the completed layout, state 4 the error layout, and every other value the
        // progress layout.
        switch (state.getState()) {
        case 2: // complete
            uivh.completeLayout.setVisibility(View.VISIBLE);
            uivh.errorLayout.setVisibility(View.GONE);
            uivh.progressLayout.setVisibility(View.GONE);
            break;
        case 4: // fail
            uivh.completeLayout.setVisibility(View.GONE);
            uivh.errorLayout.setVisibility(View.VISIBLE);
            uivh.progressLayout.setVisibility(View.GONE);
            break;
        default:
            uivh.completeLayout.setVisibility(View.GONE);
            uivh.errorLayout.setVisibility(View.GONE);
            uivh.progressLayout.setVisibility(View.VISIBLE);
            break;
        }

        // Registered so that later per-upload callbacks can find this row.
        uploadItems.put(state.getId(), uivh);

        return child;
    }

    /**
     * The positive button removes the upload from the provider; the negative button only closes
     * the dialog. Each call replaces the stored dialog and id, so completed() can dismiss only the
     * most recent dialog.
     */
    private void confirmCancel(final int id) {
        confirmCancelDialog = new AlertDialogFragment.Builder(activity)
                .setTitle(R.string.delete)
                .setMessage(R.string.confirm_dialog_delete)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                UploadLocalProvider ulp = UploadLocalProvider.getInstance();
                                ulp.remove(id);
                            }
                        }, true).setSimpleNegativeButton().create();
        currnetConfirmCancelId = id;
        confirmCancelDialog.show(activity);
    }
}
