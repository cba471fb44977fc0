/*
 * Shows the items of the shared "selectedItems" MediaSet in a list of rows and offers attach,
 * share and delete-all on them. initUI, run from onActivityCreated, takes the set from the bean
 * container, gives it to SelectedPhotoListAdapter and sets the title and attach count.
 * clickSelectImage refreshes the count and list for a given set and closes the screen once it is
 * empty. Attach either returns content URIs to the calling activity (CAFE type) or passes
 * RESULT_OK to galleryManager. Delete-all removes each item through the ContentResolver inside a
 * ProgressAsyncTask, then closes the fragment.
 */
package jp.quatenex.gallery.android.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.gallery.R;
import jp.quatenex.gallery.android.adapter.SelectedPhotoListAdapter;
import jp.quatenex.gallery.android.enums.GalleryMode;
import jp.quatenex.gallery.android.enums.GalleryType;
import jp.quatenex.gallery.android.helper.DefaultExtAsyncCommand;
import jp.quatenex.gallery.android.helper.ProgressAsyncTask;
import jp.quatenex.gallery.android.helper.ToastHelper;
import jp.quatenex.gallery.android.media.MediaItem;
import jp.quatenex.gallery.android.media.MediaSet;
import jp.quatenex.gallery.android.util.ImageUtil;
import jp.quatenex.gallery.android.util.PreferenceUtils;

public class SelectedPhotosFragment extends GalleryBaseFragment {

    private SelectedPhotoListAdapter adapter;
    private ListView listview;
    /**
     * Passed to the adapter as the number of items laid out per row.
     */
    private int itemCountInRow = 3;
    private TextView title;

    private TextView action;

    private LinearLayout bottom;
    private ImageView btnFolder;
    private MediaSet mediaSet;

    private ProgressAsyncTask deletePhotosAsynkTask;

    public SelectedPhotosFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.gallery_screen_selected_photos, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initUI();

        // The extra key must match the one the launching intent uses; galleryType decides how
        // clickAttach returns its result.
        galleryType = GalleryType.fromValue(galleryManager.getIntent().getStringExtra("gallaryType"));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter exists by now because initUI runs in onActivityCreated, which precedes
        // onResume.
        adapter.restoreBitmap();
    }

    public void clickSelectImage(MediaSet items) {
        // An empty set closes the screen instead of showing an empty list; otherwise the button
        // reads the attach label plus the count, e.g. three items give the label followed by " 3".
        if (items.getItems().size() == 0) {
            galleryManager.finishFragment();
        } else {
            action.setText(getResources().getString(R.string.gallery_attach) + " "
                    + items.getItems().size());
            adapter.setItems(items.getItems());
        }
    }

    @Override
    protected void clickAttach() {
        // CAFE: one selection puts the first URI in the intent data, multi-select sends them all
        // in EXTRA_STREAM; uris is built as an ArrayList, so the cast holds. The shared set is
        // cleared before the activity finishes. With no selected items nothing happens.
        if (galleryType == GalleryType.CAFE) {

            MediaSet selectedMediaSet = beanContainer.getBean("selectedItems", MediaSet.class);
            List<Uri> uris = new ArrayList<Uri>();

            if (selectedMediaSet != null && selectedMediaSet.getItems().size() > 0) {
                for (MediaItem item : selectedMediaSet.getItems()) {
                    Uri u = Uri.parse(item.mContentUri);
                    uris.add(u);
                }

                Intent intent = new Intent();
                if (!PreferenceUtils.isMultiSelect()) {
                    intent.setData(uris.get(0));
                } else {// 멀티 선택 일때
                    intent.putExtra(Intent.EXTRA_STREAM, (ArrayList<Uri>) uris);
                }
                selectedMediaSet.clear();
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }

        } else {
            // Other types hand the result to galleryManager instead of finishing the activity.
            galleryManager.setResult(Activity.RESULT_OK);
            galleryManager.finishFragment();

        }
    }

    @Override
    protected void clickCamera() {

    }

    @Override
    protected void clickDeleteAll() {
        // Only the yes button runs deletePhotos; the no button has no listener and just closes the
        // dialog.
        new AlertDialog.Builder(getActivity()).setMessage( getResources().getString(R.string.gallery_alert_delete_all_photos_confirm)).setPositiveButton(R.string.gallery_yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                deletePhotos();
            }
        }).setNegativeButton(R.string.gallery_no, null).show();
    }

    @Override
    protected void initUI() {
        super.initUI();
        mediaSet = beanContainer.getBean("selectedItems", MediaSet.class);
        adapter = new SelectedPhotoListAdapter(getActivity(), mediaSet.getItems(), itemCountInRow);
        adapter.setFragment(this);
        listview = (ListView) view.findViewById(R.id.listView);

        LinearLayout header = new LinearLayout(getActivity());
        // A header of 0 dp height and a blank 40 dp footer are added before setAdapter; the footer
        // leaves space below the last row.
        header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, ImageUtil.dipsToPixels(0f)));
        listview.addHeaderView(header);

        LinearLayout footerView = new LinearLayout(getActivity());
        footerView
        .setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, ImageUtil.dipsToPixels(40f)));
        listview.addFooterView(footerView);

        listview.setAdapter(adapter);

        title = (TextView) view.findViewById(R.id.selected_title);

        // The title follows the mode stored in PreferenceUtils: image mode, or the video title for
        // anything else.
        if (PreferenceUtils.getMode() == GalleryMode.IMAGE) {
            title.setText(R.string.gallery_selected_photos_title);
        } else {
            title.setText(R.string.gallery_selected_videos_title);
        }

        action = (TextView) view.findViewById(R.id.btn_action);
        action.setText(getResources().getString(R.string.gallery_attach) + " "
                + mediaSet.getItems().size());

        bottom = (LinearLayout) view.findViewById(R.id.info_bar_bottom_layout);
        bottom.setVisibility(View.VISIBLE);
        btnFolder = (ImageView) view.findViewById(R.id.btn_folder);
        btnFolder.setClickable(false);
        btnFolder.setSelected(true);

        // The handler turns clicking off before finishing the fragment, so a second tap does not
        // call finishFragment again.
        btnFolder.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                btnFolder.setClickable(false);
                galleryManager.finishFragment();
            }
        });

    }

    private void deletePhotos() {
        deletePhotosAsynkTask = new ProgressAsyncTask(getActivity(), new deletePhotosAsyncTask(), true);
        deletePhotosAsynkTask.execute();
    }

    /**
     * Deletes every selected item through the ContentResolver by its content URI, then clears the
     * set.
     */
    private class deletePhotosAsyncTask extends DefaultExtAsyncCommand {

        @Override
        public boolean executeExceptionSafely() {
            MediaSet mediaSet = beanContainer.getBean("selectedItems", MediaSet.class);
            ContentResolver cr = getActivity().getContentResolver();
            for (MediaItem item : mediaSet.getItems()) {
                cr.delete(Uri.parse(item.mContentUri), null, null);
            }
            mediaSet.clear();
            // Success means the set reports no items after clear, which leads to onSucceeded
            // closing the screen; otherwise onFailed shows a toast.
            return mediaSet.getItems().size() == 0;
        }

        @Override
        public void onSucceeded() {
            galleryManager.finishFragment();
        }

        @Override
        public void onFailed() {
            ToastHelper.show(R.string.gallery_err_temporary_problem_occured);
        }

        @Override
        public void onException(Exception e, String message) {
            // Shows the same toast as onFailed and leaves the screen open.
            ToastHelper.show(R.string.gallery_err_temporary_problem_occured);
        }

    };

    @Override
    protected void clickShare() {
        // The MIME type follows the mode; a mode other than IMAGE or VIDEO leaves it unset.
        // Exactly one URI goes out as ACTION_SEND with a single stream; any other count, zero
        // included, uses ACTION_SEND_MULTIPLE with the list. The read-permission flag lets the
        // chosen app open the content URIs.
        Intent intent = new Intent(Intent.ACTION_SEND);

        if (PreferenceUtils.getMode() == GalleryMode.IMAGE) {
            intent.setType("image/*");
        } else if (PreferenceUtils.getMode() == GalleryMode.VIDEO) {
            intent.setType("video/*");
        }

        List<Uri> uris = new ArrayList<Uri>();

        MediaSet mediaSet = beanContainer.getBean("selectedItems", MediaSet.class);

        for (MediaItem item : mediaSet.getItems()) {
            Uri u = Uri.parse(item.mContentUri);
            uris.add(u);
        }
        if (uris.size() == 1) {
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.putExtra(Intent.EXTRA_STREAM, (ArrayList<Uri>) uris);
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, "Share"));

    }

    @Override
    public boolean refresh() {
        return true;
    }

    @Override
    public void refreshWithOnePicture(Uri fileUri, int pos) {
    }

}
