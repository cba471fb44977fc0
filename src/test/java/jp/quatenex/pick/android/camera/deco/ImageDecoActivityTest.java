package jp.quatenex.pick.android.camera.deco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.camera.Finger;
import jp.quatenex.pick.android.camera.activity.BrushGridActivity;
import jp.quatenex.pick.android.camera.activity.BrushTabActivity;
import jp.quatenex.pick.android.camera.activity.ImageDecoActivity;
import jp.quatenex.pick.android.camera.activity.StampGridActivity;
import jp.quatenex.pick.android.camera.activity.StampTabActivity;
import jp.quatenex.pick.android.camera.activity.TextFontDownloadDetailActivity;
import jp.quatenex.pick.android.camera.activity.TextFontDownloadListActivity;
import jp.quatenex.pick.android.camera.activity.TextTabActivity;
import jp.quatenex.pick.android.camera.activity.TextInputActivity;
import jp.quatenex.pick.android.camera.deco.stamp.draw.StampDrawActivity;
import jp.quatenex.pick.android.camera.common.widget.BrushView;
import jp.quatenex.pick.android.camera.common.widget.HorizontalListView;
import jp.quatenex.pick.android.camera.deco.brush.BrushTabType;
import jp.quatenex.pick.android.camera.deco.controller.FilterControllerImplForRotateFlipCrop;
import jp.quatenex.pick.android.camera.deco.frame.FrameAdapter;
import jp.quatenex.pick.android.camera.deco.frame.FrameController;
import jp.quatenex.pick.android.camera.deco.frame.FramePropertyModel;
import jp.quatenex.pick.android.camera.deco.model.DecoModel;
import jp.quatenex.pick.android.camera.deco.filter.FilterType;
import jp.quatenex.pick.android.camera.deco.model.TextInfo;
import jp.quatenex.pick.android.camera.resource.ResourceTestSetup;
import jp.quatenex.pick.android.camera.resource.model.stamp.Stamp;
import jp.quatenex.pick.stub.CameraResourceServer;

/** The deco screen opened on a photo handed in by another app (its EXTERNAL entry). */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ImageDecoActivityTest {

    /**
     * The order follows the index in open(): 0 top-left, 1 top-right, 2 bottom-left, 3
     * bottom-right.
     */
    private static final int[] QUADRANTS = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW };

    private ActivityController<ImageDecoActivity> controller;
    private ImageDecoActivity activity;
    private File output;
    private CameraResourceServer server;

    /**
     * The default of 1000 steps is 100 s of the screen's clock, because some loads go through the
     * resource server.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        waitFor(done, 1000);
    }

    /** Runs the screen until done, up to this many steps (100 ms of its clock, 10 ms real); fails if not done by then. */
    private static void waitFor(java.util.function.BooleanSupplier done, int steps) throws InterruptedException {
        assertTrue("timed out", run(done, steps));
    }

    /** Runs the screen up to this many steps or until done; tells whether it is done. */
    private static boolean run(java.util.function.BooleanSupplier done, int steps) throws InterruptedException {
        boolean reached;
        // The condition is checked before each step, so nothing runs if it already holds. The
        // result is that of the last check.
        for (int i = 0; !(reached = done.getAsBoolean()) && i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // Whatever the last step posted still runs before the caller looks.
        shadowOf(Looper.getMainLooper()).idle();
        return reached;
    }

    @Before
    public void open() throws Exception {
        // The server starts before the screen opens, so the screen's first loads go to it.
        server = ResourceTestSetup.startServer();
        Context context = RuntimeEnvironment.getApplication();
        File input = new File(context.getCacheDir(), "deco_input.jpg");
        // an 800x600 photo of four coloured quadrants
        int[] pixels = new int[800 * 600];
        for (int i = 0; i < pixels.length; i++) {
            // (i % 800) / 400 is the column half (0 or 1), and (i / 800) / 300 * 2 adds 2 for the
            // lower half. For example, x 500 and y 450 give 1 + 2 = 3, yellow.
            pixels[i] = QUADRANTS[(i % 800) / 400 + (i / 800) / 300 * 2];
        }
        Bitmap photo = Bitmap.createBitmap(pixels, 800, 600, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(input)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        output = new File(context.getCacheDir(), "deco_output.jpg");
        // DIRECT_EDIT with a data URI and EXTRA_OUTPUT is the external entry. Save returns the
        // output URI.
        Intent intent = new Intent("jp.quatenex.linecamera.android.DIRECT_EDIT", Uri.fromFile(input), context, ImageDecoActivity.class)
                .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
        controller = Robolectric.buildActivity(ImageDecoActivity.class, intent).setup();
        activity = controller.get();
        // Runs what setup posted, so each case starts on a laid-out screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the screens' background work (their AsyncTasks) has ended and its results have run. */
    private static boolean settled() {
        // Only work on AsyncTask's shared pool is counted. The cast holds only while that executor
        // is a ThreadPoolExecutor.
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        // True only with no running task, nothing queued and nothing due on the main looper.
        return pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle();
    }

    @After
    public void stopServer() throws Exception {
        // the case's loads end against the server within the case (a late failure toast would reach the next case)
        waitFor(ImageDecoActivityTest::settled);
        // The server stops only after settled() holds or the wait has failed.
        server.stop();
    }

    @Test
    public void gnbPanelsThenSaveReturnsThePhoto() throws Exception {
        assertFalse(activity.isFinishing());
        // Each panel is opened in turn, with posted work run in between, before Next saves.
        for (int id : new int[] { R.id.frame_btn, R.id.stamp_btn, R.id.brush_btn, R.id.text_btn, R.id.filter_btn }) {
            activity.findViewById(id).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        activity.findViewById(R.id.next_btn).performClick();
        waitFor(activity::isFinishing);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result carries the EXTRA_OUTPUT URI back, not a new one.
        assertEquals(Uri.fromFile(output), shadowOf(activity).getResultIntent().getData());
    }

    /** The bounds of the pixels of this colour (JPEG's blur aside) in the bitmap. */
    private static android.graphics.Rect bounds(Bitmap bitmap, int colour) {
        // The rect starts inverted (left at the width, top at the height), so the first matching
        // pixel replaces it. If the colour is absent, it stays inverted.
        android.graphics.Rect r = new android.graphics.Rect(bitmap.getWidth(), bitmap.getHeight(), 0, 0);
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int p = bitmap.getPixel(x, y);
                // A summed channel distance under 60 still counts as the colour, which absorbs
                // JPEG blur at edges.
                if (Math.abs(Color.red(p) - Color.red(colour)) + Math.abs(Color.green(p) - Color.green(colour)) + Math.abs(Color.blue(p) - Color.blue(colour)) < 60) {
                    r.union(x, y);
                }
            }
        }
        return r;
    }

    /** The screen as the window draws it (a frame: the brush view makes its bitmap when drawn). */
    private Bitmap screen() {
        View window = activity.getWindow().getDecorView();
        // Drawing the decor view also runs each view's own draw, which is how the brush view makes
        // its bitmap.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        return screen;
    }

    /** The opened screen shows the whole photo undistorted: on the screen, each quadrant is 3/4 as high as wide. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void wholePhotoShows() throws Exception {
        // Nothing signals the end of layout and loading, so 10 steps (1 s of clock) run
        // unconditionally.
        run(() -> false, 10);
        View photo = activity.findViewById(R.id.picture_image);
        int[] at = new int[2];
        photo.getLocationOnScreen(at);
        // Only the photo view's area of the drawn screen is examined.
        Bitmap area = Bitmap.createBitmap(screen(), at[0], at[1], photo.getWidth(), photo.getHeight());
        for (int colour : QUADRANTS) {
            android.graphics.Rect quadrant = bounds(area, colour);
            // Each quadrant spans half the view's width within 8 px, so the photo fills the width.
            // The 3/4 height ratio (within 6 px) means it is not stretched.
            assertEquals(photo.getWidth() / 2, quadrant.width(), 8);
            assertEquals(quadrant.width() * 3 / 4f, quadrant.height(), 6);
        }
    }

    /** The brush panel leaves the photo where it was: a finger's stroke across its middle is in the saved photo. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void brushStrokeOverThePhotoIsSaved() throws Exception {
        View photo = activity.findViewById(R.id.picture_image);
        int[] at = new int[2];
        photo.getLocationOnScreen(at);
        // The stroke runs at the photo's vertical middle, across both left and right quadrants.
        float y = at[1] + photo.getHeight() / 2f;
        activity.findViewById(R.id.brush_btn).performClick();
        // The panel's work runs for 1 s of clock before the screen is drawn.
        run(() -> false, 10);
        // The result is dropped. The draw is done so the brush view has its bitmap before the
        // stroke.
        screen();
        // The stroke stops 40 px inside each edge of the photo.
        Finger.stroke(activity, at[0] + 40, y, at[0] + photo.getWidth() - 40, y);
        Finger.tap(activity, activity.findViewById(R.id.next_btn));
        waitFor(activity::isFinishing);
        // the white stroke crosses the photo's left half (no white in the photo, its margins are grey)
        Bitmap saved = BitmapFactory.decodeFile(output.getPath());
        boolean stroke = false;
        for (int i = 0; i < saved.getHeight(); i++) {
            // The column at a quarter of the width lies in the left half. Any near-white pixel in
            // it counts.
            int p = saved.getPixel(saved.getWidth() / 4, i);
            stroke |= Color.red(p) > 250 && Color.green(p) > 250 && Color.blue(p) > 250;
        }
        assertTrue(stroke);
    }

    /** Stamp job: the select button opens the stamp grid; the picked stamp lands on the photo; undo takes it off. */
    @Test
    public void stampFromTheGridIsPlacedAndUndone() throws Exception {
        // The stamp art is a red 100x100 PNG in the cache, named by a file URI.
        File png = new File(activity.getCacheDir(), "deco_stamp.png");
        Bitmap art = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        art.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(png)) {
            art.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        activity.findViewById(R.id.stamp_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.deco_grid_btn).performClick();
        // The grid is not run. Its result is faked for the request it was started with.
        ShadowActivity.IntentForResult grid = shadowOf(activity).getNextStartedActivityForResult();
        Intent picked = new Intent().putExtra("selectedStamp", (android.os.Parcelable) Stamp.valueOf(Uri.fromFile(png).toString(), 1f, 100, 100));
        shadowOf(activity).receiveResult(grid.intent, Activity.RESULT_OK, picked);
        // The screen is paused and resumed as on returning from the grid, and the stamp view is
        // then awaited.
        controller.pause().resume();
        waitFor(() -> activity.findViewById(R.id.stamp_image_view_tag) != null);
        assertNotNull(activity.findViewById(R.id.stamp_image_view_tag));

        activity.findViewById(R.id.stamp_undo_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View stamp = activity.findViewById(R.id.stamp_image_view_tag);
        // Undo may remove the stamp view or only hide it. Both count as taken off.
        assertTrue(stamp == null || stamp.getVisibility() != View.VISIBLE);
    }

    /** Hand-drawn stamp: Draw opens the draw screen (StampDrawActivityTest draws there) at the photo's size. */
    @Test
    public void drawButtonOpensTheDrawScreen() throws Exception {
        activity.findViewById(R.id.stamp_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.stamp_draw_btn).performClick();
        ShadowActivity.IntentForResult[] draw = new ShadowActivity.IntentForResult[1];
        waitFor(() -> (draw[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        assertNotNull(draw[0]);
        assertEquals(StampDrawActivity.class.getName(), draw[0].intent.getComponent().getClassName());
        // The draw screen's width must match the laid-out photo view, not the photo's own 800 px.
        assertEquals(activity.findViewById(R.id.picture_image).getWidth(), draw[0].intent.getIntExtra("photoWidth", 0));
        assertTrue(draw[0].intent.getBooleanExtra("supportPhotoBG", false));
    }

    /**
     * decoModel is private, so it is read by reflection. A rename breaks this.
     */
    private DecoModel decoModel() throws Exception {
        java.lang.reflect.Field f = ImageDecoActivity.class.getDeclaredField("decoModel");
        f.setAccessible(true);
        return (DecoModel) f.get(activity);
    }

    /** Rotate and flip on the filter panel turn and mirror the photo; a filter picked in the list applies to it. */
    @Test
    public void rotateFlipAndFilterChangeThePhoto() throws Exception {
        assertFalse(activity.isDecoChanged());
        activity.findViewById(R.id.deco_edit_rotate_btn).performClick();
        // Nothing signals that the rotation is done, so 300 steps (30 s of clock) run.
        run(() -> false, 300);
        DecoModel model = decoModel();
        // One tap turns the photo by -90 degrees.
        assertEquals(-90, model.getRotatedDegrees());
        assertTrue(activity.isDecoChanged());
        Finger.tap(activity, activity.findViewById(R.id.deco_edit_flip_btn));
        run(() -> false, 300);
        assertTrue(model.isFlipped());

        HorizontalListView filters = (HorizontalListView) activity.findViewById(R.id.filter_list);
        // The item at index 2 is used. The check only needs the selection to have left ORIGINAL.
        View item = filters.getChildAt(2);
        // the filter's name shows in its item
        assertTrue(item.findViewById(R.id.title_text).getHeight() > 0);
        filters.performItemClick(item, 2, filters.getAdapter().getItemId(2));
        run(() -> false, 300);
        // filterCtl and selectedFilterType are private and read by reflection, so renaming either
        // breaks this test.
        java.lang.reflect.Field ctl = ImageDecoActivity.class.getDeclaredField("filterCtl");
        ctl.setAccessible(true);
        java.lang.reflect.Field selected = FilterControllerImplForRotateFlipCrop.class.getDeclaredField("selectedFilterType");
        selected.setAccessible(true);
        assertNotEquals(FilterType.ORIGINAL, selected.get(ctl.get(activity)));
    }

    /**
     * Searches only direct children, from the last (topmost) down. Null means no brush view.
     */
    private static BrushView findBrushView(android.view.ViewGroup group) {
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            View child = group.getChildAt(i);
            if (child instanceof BrushView) {
                return (BrushView) child;
            }
        }
        return null;
    }

    /** Brush: a stroke on the photo is drawn on the brush layer, enables undo and marks the photo changed; undo takes it off. */
    @Test
    public void brushStrokeAndUndo() throws Exception {
        activity.findViewById(R.id.brush_btn).performClick();
        run(() -> false, 300);
        BrushView brush = findBrushView((android.view.ViewGroup) activity.findViewById(R.id.deco_main_layout));
        assertNotNull(brush);
        // Drawn once into a bitmap of at least 1x1, because the view may still be zero-sized.
        // Drawing makes its bitmap before the stroke.
        brush.draw(new android.graphics.Canvas(Bitmap.createBitmap(Math.max(1, brush.getWidth()), Math.max(1, brush.getHeight()), Bitmap.Config.ARGB_8888)));
        Finger.stroke(activity, 50, 50, 150, 150);
        run(() -> false, 300);
        assertTrue(brush.hasBrushData());
        assertTrue(activity.findViewById(R.id.brush_undo_btn).isEnabled());
        assertTrue(activity.isDecoChanged());
        activity.findViewById(R.id.brush_undo_btn).performClick();
        run(() -> false, 300);
        assertFalse(brush.hasBrushData());
        assertFalse(activity.findViewById(R.id.brush_undo_btn).isEnabled());
        // Undoing the only change brings the changed flag back to false.
        assertFalse(activity.isDecoChanged());
    }

    /** Brush detail: Detail opens the brush's colour panel with its sliders; its Close shuts them again. */
    @Test
    public void brushDetailOpensAndCloses() throws Exception {
        activity.findViewById(R.id.brush_btn).performClick();
        run(() -> false, 300);
        View detail = activity.findViewById(R.id.brush_detail_layout);
        View slider = activity.findViewById(R.id.detail_hue_seekbar);
        assertFalse(slider.isShown());
        Finger.tap(activity, activity.findViewById(R.id.brush_paint_detail_btn));
        // The tap goes through Finger's dispatched touches, so the test waits for the selected
        // state rather than checking at once.
        waitFor(() -> activity.findViewById(R.id.brush_paint_detail_btn).isSelected());
        assertEquals(View.VISIBLE, detail.getVisibility());
        assertTrue(slider.isShown());
        Finger.tap(activity, activity.findViewById(R.id.detail_close_btn));
        waitFor(() -> !activity.findViewById(R.id.brush_paint_detail_btn).isSelected());
        assertEquals(View.GONE, detail.getVisibility());
        assertFalse(slider.isShown());
    }

    /**
     * Brush style: the style button opens the brush tabs; a tab tapped becomes the shown and selected one,
     * and a brush tapped in its grid is the tabs' result.
     */
    @Test
    public void brushStyleOpensTheBrushTabs() throws Exception {
        activity.findViewById(R.id.brush_btn).performClick();
        run(() -> false, 300);
        activity.findViewById(R.id.brush_style_btn).performClick();
        // The tabs' intent is taken before the deco screen is paused and stopped, as it is while
        // the tabs are on top.
        Intent tabIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BrushTabActivity.class.getName(), tabIntent.getComponent().getClassName());
        controller.pause().stop();
        BrushTabActivity tabs = Robolectric.buildActivity(BrushTabActivity.class, tabIntent).setup().get();
        tabs.findViewById(R.id.neon_tab).performClick();
        assertEquals(BrushTabType.NEON.toString(), tabs.getTabHost().getCurrentTabTag());
        assertTrue(tabs.findViewById(R.id.neon_tab).isSelected());
        assertFalse(tabs.findViewById(R.id.history_tab).isSelected());

        // the NEON tab's content: its brush grid, hosted by the tabs; a brush tapped there is the tabs' result
        ActivityController<BrushGridActivity> gridController = Robolectric.buildActivity(BrushGridActivity.class,
                shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag(BrushTabType.NEON.toString())).getContentAsIntent());
        shadowOf(gridController.get()).setParent(tabs);
        ListView list = gridController.setup().get().findViewById(R.id.brush_grid);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        // row 0 is the first section's title, row 1 its brushes
        list.getAdapter().getView(1, null, list).findViewById(R.id.stamp_item_image).performClick();
        Intent result = shadowOf(tabs).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(tabs).getResultCode());
        assertEquals(BrushTabType.NEON, result.getSerializableExtra(BrushTabActivity.PARAM_BRUSH_TAP_TYPE));
        assertNotNull(result.getSerializableExtra(BrushTabActivity.PARAM_BRUSH_EFFECT));
    }

    /**
     * Frames: the frame tab lists the resource server's frames; the picked one downloads its
     * thumbnail and image from the server and then covers the photo.
     */
    @Test
    public void framePickedInTheListIsDownloadedAndCoversThePhoto() throws Exception {
        activity.findViewById(R.id.frame_btn).performClick();
        java.lang.reflect.Field ctl = ImageDecoActivity.class.getDeclaredField("frameCtl");
        ctl.setAccessible(true);
        FrameController frames = (FrameController) ctl.get(activity);
        // the list loads on resume, and again on opening the tab if it was still empty then: both loads end
        waitFor(() -> java.util.List.copyOf(server.requests).stream().anyMatch(r -> r.startsWith("GET /api/frame/v3"))
                && !frames.getFramePropertyList().isEmpty() && settled());
        // The first listed frame is the stub server's "stub_white".
        FramePropertyModel frame = frames.getFramePropertyList().get(0);
        assertEquals("stub_white", frame.getName());

        HorizontalListView list = (HorizontalListView) activity.findViewById(R.id.frame_list);
        int position = 1; // 0 is "no frame"
        View row = list.getAdapter().getView(position, null, list);
        // The row takes a tap only after its thumbnail bitmap is tagged.
        waitFor(() -> ((FrameAdapter.ViewHolder) row.getTag()).thumbFrame.getTag(R.id.safe_bitmap_tag) != null);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        ImageView frameImage = (ImageView) activity.findViewById(R.id.frame_image);
        // the frame shows at once from its thumbnail; its original image comes after
        waitFor(() -> frameImage.getDrawable() != null && server.requests.contains("GET /res2/frame/stub_white_original.png null"));
        assertEquals(frame, frames.getSelectedFrame());
        assertTrue(server.requests.contains("GET /res2/frame/stub_white_original.png null"));
        Bitmap shown = ((android.graphics.drawable.BitmapDrawable) frameImage.getDrawable()).getBitmap();
        // The corner pixel is white and the centre fully transparent, so the frame covers only the
        // photo's edges.
        assertEquals(Color.WHITE, shown.getPixel(1, 1));
        assertEquals(0, Color.alpha(shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2)));
        // Picking a frame counts as a change to the photo.
        assertTrue(activity.isDecoChanged());
    }

    /**
     * Date stamp: the grid's date stamp (the server catalogue's ACCESSORY section) asks for a date;
     * the stamp drawn for that date (DateStampMakerTest looks at its digits) lands on the photo.
     */
    @Test
    public void dateStampFromTheGridIsDatedAndPlaced() throws Exception {
        activity.findViewById(R.id.stamp_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.deco_grid_btn).performClick();
        Intent tabIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        StampTabActivity tabs = Robolectric.buildActivity(StampTabActivity.class, tabIntent).setup().get();
        ShadowTabHost tabHost = shadowOf(tabs.getTabHost());
        waitFor(() -> tabHost.getSpecByTag("ACCESSORY") != null);
        ActivityController<StampGridActivity> gridController = Robolectric.buildActivity(StampGridActivity.class,
                shadowOf(tabHost.getSpecByTag("ACCESSORY")).getContentAsIntent());
        shadowOf(gridController.get()).setParent(tabs);
        ListView list = gridController.setup().get().findViewById(R.id.stamp_grid);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        // The grid's row 1 holds the date stamp.
        ImageView stamp = list.getAdapter().getView(1, null, list).findViewById(R.id.stamp_item_image);
        // the grid takes a tap only once the thumbnail has loaded (the downloader's drawable shows before)
        waitFor(() -> stamp.getTag(R.id.safe_bitmap_tag) != null);
        stamp.performClick();
        // the stamp's image loads from the server first; on a busy machine that can take more than 3 s
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog, 1000);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // A fixed date is set and confirmed.
        picker.updateDate(2014, java.util.Calendar.DECEMBER, 25);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(tabs).getResultIntent() != null);
        Intent result = shadowOf(tabs).getResultIntent();
        Stamp dated = result.getParcelableExtra("selectedStamp");
        assertTrue(dated.isDateStamp());
        // The result points at the stamp's original image as a file that must already exist.
        assertTrue(new File(result.getStringExtra("selectedStampOriginalPath")).exists());

        // The tabs' result is delivered to the deco screen for the request that opened the tabs.
        shadowOf(activity).receiveResult(tabIntent, Activity.RESULT_OK, result);
        // The screen is paused and resumed as on returning from the tabs, and then the placed
        // stamp is awaited.
        controller.pause().resume();
        waitFor(() -> activity.findViewById(R.id.stamp_image_view_tag) != null);
        assertNotNull(activity.findViewById(R.id.stamp_image_view_tag));
    }

    /**
     * Font shop: the text's DOWNLOAD tab lists the server's font; once its preview has loaded, the row
     * shows its download button and a tap on it opens the font's detail.
     */
    @Test
    public void downloadableFontOpensItsDetail() throws Exception {
        activity.findViewById(R.id.text_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.deco_grid_btn).performClick();
        // The grid button on the text panel opens text input first. OK there leads on to the font
        // tabs.
        Activity input = Robolectric.buildActivity(TextInputActivity.class, shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
        ((EditText) input.findViewById(R.id.text_input_edit_text)).setText("Hello");
        input.findViewById(R.id.text_ok_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric hosts no tab children: the DOWNLOAD tab opens alone with the extras TextTabActivity hands it
        Intent tab = new Intent(shadowOf(input).getNextStartedActivityForResult().intent).setClass(activity, TextFontDownloadListActivity.class);
        TextFontDownloadListActivity fonts = Robolectric.buildActivity(TextFontDownloadListActivity.class, tab).setup().get();
        ListView list = fonts.findViewById(R.id.font_list);
        // Row 0 is not used. The test needs at least one font row after it.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        View row = list.getAdapter().getView(1, null, list);
        // The download button shows only once the font's preview has loaded.
        waitFor(() -> row.findViewById(R.id.font_download_btn).getVisibility() == View.VISIBLE);
        // The row's tap is handled by the image's parent, not the image itself.
        View clickable = (View) row.findViewById(R.id.font_item_image).getParent();
        assertTrue(clickable.isClickable());
        clickable.performClick();
        // Tapping a font opens its detail with a plain start, not one for a result.
        assertEquals(TextFontDownloadDetailActivity.class.getName(), shadowOf(fonts).getNextStartedActivity().getComponent().getClassName());
    }
}
