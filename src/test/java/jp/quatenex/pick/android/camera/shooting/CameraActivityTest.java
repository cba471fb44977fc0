package jp.quatenex.pick.android.camera.shooting;

import android.content.Intent;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadow.api.Shadow;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import jp.quatenex.pick.android.camera.Finger;
import jp.quatenex.pick.android.camera.activity.CameraActivity;
import jp.quatenex.pick.android.camera.activity.ImageDecoActivity;
import jp.quatenex.pick.android.camera.activity.StampTabActivity;
import jp.quatenex.pick.android.camera.activity.param.CameraParam;
import jp.quatenex.pick.android.camera.common.preference.CameraPreferenceAsyncImpl;
import jp.quatenex.pick.android.camera.common.util.CameraBitmapSaver;
import jp.quatenex.pick.android.camera.common.util.StoragePathUtil;
import jp.quatenex.pick.android.camera.common.widget.SlidableCameraButton;
import jp.quatenex.pick.android.camera.shooting.model.AspectRatioType;
import jp.quatenex.pick.android.camera.shooting.model.FlashType;
import jp.quatenex.pick.android.camera.shooting.model.ResolutionType;
import jp.quatenex.pick.android.camera.common.preference.SavePreference;
import jp.quatenex.pick.android.camera.common.preference.SavePreferenceAsyncImpl;
import jp.quatenex.pick.android.camera.common.widget.HorizontalListView;
import jp.quatenex.pick.android.camera.deco.frame.FrameAdapter;
import jp.quatenex.pick.android.camera.resource.ResourceTestSetup;
import jp.quatenex.pick.android.camera.shooting.model.ShotType;
import jp.quatenex.pick.camera.R;
import jp.quatenex.pick.stub.CameraResourceServer;
import jp.quatenex.common.android.image.SafeBitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Take a photo: the camera screen opens the device, shoots, saves the picture and hands it on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraActivityTest.JpegCamera.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CameraActivityTest {

    /**
     * Robolectric's camera, which focuses at once and whose shots are real JPEGs of the picture
     * size set, with the EXIF a phone writes.
     */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * The real Camera behind this shadow. Parameters and callbacks go through it.
         */
        @RealObject
        Camera camera;

        /** The sensor offers a full-size picture and smaller ones. */
        @Implementation
        protected Camera.Parameters getParameters() {
            Camera.Parameters params = super.getParameters();
            // The largest size, 2560x1920, is what HIGHEST picks. MEDIUM picks 1600x1200 from
            // these.
            params.set("picture-size-values", "2560x1920,1600x1200,640x480");
            return params;
        }

        @Implementation
        protected void startPreview() {
            // Records the camera once preview starts. Tests wait for camera() to be non-null and
            // previewing; tearDown clears it.
            opened = camera;
            super.startPreview();
        }

        /** The lens focuses at once; like the device, the camera answers on the main thread. */
        @Implementation
        protected void autoFocus(Camera.AutoFocusCallback callback) {
            // Tests detect a focus by comparing this count before and after, never against a fixed
            // value.
            focusCalls++;
            super.autoFocus(callback);
            // Posted to the main looper, so the callback runs only when that looper is idled, as
            // waitFor does.
            new Handler(Looper.getMainLooper()).post(() -> invokeAutoFocusCallback(true, camera));
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // The picture arrives later on the main thread. The shutter callback may be null and
            // the raw callback is never called.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (shutter != null) {
                    shutter.onShutter();
                }
                // The shot follows the picture size set at that moment. lastShot is kept for a
                // byte-for-byte comparison with the saved file.
                lastShot = shot(camera.getParameters().getPictureSize());
                jpeg.onPictureTaken(lastShot, camera);
            });
        }
    }

    /** The device's media store: it keeps the rows the album registers, newest first. */
    public static class MediaStoreProvider extends android.content.ContentProvider {
        final java.util.List<android.content.ContentValues> rows = new java.util.ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public String getType(android.net.Uri uri) { return "image/jpeg"; }
        @Override public int delete(android.net.Uri uri, String s, String[] a) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            // Inserting at index 0 keeps the newest row first.
            rows.add(0, values);
            // The id is the row count after insert: the first row gets 1, the second 2.
            return android.content.ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String s, String[] a, String order) {
            // Selection, arguments and order are ignored and every row is returned. Columns
            // missing from a row come back null, and projection must not be null.
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection);
            for (android.content.ContentValues row : rows) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    values[i] = row.get(projection[i]);
                }
                cursor.addRow(values);
            }
            return cursor;
        }
    }

    /**
     * Idles the main looper before each check, so posted callbacks run. Up to 500 rounds with 20
     * ms sleeps is about 10 s before it fails.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not reached");
    }

    /** The newest photo in the save folder, once the photo saver has finished writing it. */
    static File savedPhoto() throws Exception {
        // Waits for a photo_ file to appear, then for a no-op queued on SAVE_SINGLE_EXECUTOR. This
        // relies on that executor running its tasks in turn, so earlier writes end first.
        File folder = CameraBitmapSaver.getSaveDirectory();
        waitFor(() -> folder.list() != null && Arrays.stream(folder.list()).anyMatch(n -> n.startsWith("photo_")));
        java.util.concurrent.CountDownLatch written = new java.util.concurrent.CountDownLatch(1);
        jp.quatenex.pick.android.camera.common.util.PhotoBitmapOperator.SAVE_SINGLE_EXECUTOR.execute(written::countDown);
        written.await(10, java.util.concurrent.TimeUnit.SECONDS);
        // The newest is picked by lastModified. get() cannot fail here because the wait above saw
        // at least one photo_ file.
        return Arrays.stream(folder.listFiles()).filter(f -> f.getName().startsWith("photo_"))
                .max(java.util.Comparator.comparingLong(File::lastModified)).get();
    }

    /** A black scene of that size, turned 90 degrees (EXIF orientation 6), with camera and time. */
    static byte[] shot(Camera.Size size) {
        // ExifInterface writes through a file path, so the JPEG goes via a temp file. The image is
        // all black (zero pixels), which the frame check relies on.
        try {
            File file = File.createTempFile("shot", ".jpg");
            ImageIO.write(new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB), "jpg", file);
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
            exif.setAttribute(ExifInterface.TAG_MAKE, "Maker");
            exif.setAttribute(ExifInterface.TAG_DATETIME, "2014:12:25 10:00:00");
            exif.saveAttributes();
            return Files.readAllBytes(file.toPath());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * These statics are shared between the shadow and the tests; only opened is reset between
     * cases.
     */
    static byte[] lastShot;
    static Camera opened;
    static int focusCalls;

    private ActivityController<CameraActivity> controller;

    static Camera camera() {
        return opened;
    }

    /** The camera resource stand-in, as a device reaches it: the application starts after its settings point there. */
    private CameraResourceServer server;

    @Before
    public void setUp() throws Exception {
        server = ResourceTestSetup.startServer();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // A single back camera mounted at 90 degrees, so shots are turned upright on saving.
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        // The saver needs mounted external storage for its folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The storage check is kept for the process; this test's device has its own folders.
        StoragePathUtil.refresh(RuntimeEnvironment.getApplication());
        // The settings the cases change start at their defaults (the preferences keep them for the process).
        SavePreferenceAsyncImpl.instance().setPhotoResolution(SavePreference.PhotoType.ORIGINAL, ResolutionType.HIGHEST);
        CameraPreferenceAsyncImpl.instance().setAspectRatioType(AspectRatioType.FOUR_TO_THREE);
    }

    @After
    public void tearDown() throws Exception {
        // The screen closes, releasing the camera as it does on the device.
        controller.pause().stop().destroy();
        // Its background work on the app's shared worker and the photo saver finishes before the
        // next case, so no late save lands in the next case's folder.
        java.util.concurrent.CountDownLatch drained = new java.util.concurrent.CountDownLatch(2);
        jp.quatenex.pick.android.common.helper.HandyExecutor.execute(drained::countDown);
        jp.quatenex.pick.android.camera.common.util.PhotoBitmapOperator.SAVE_SINGLE_EXECUTOR.execute(drained::countDown);
        drained.await(10, java.util.concurrent.TimeUnit.SECONDS);
        // Cleared so the next case's wait cannot see this case's camera.
        opened = null;
        // Cleared so the next setUp's addCameraInfo(0) starts from no cameras.
        ShadowCamera.clearCameraInfo();
        server.stop();
    }

    /**
     * Raw down and up events at (10, 10), 50 ms apart, go through the view's touch handling, which
     * performClick skips.
     */
    private static void tap(View button) {
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void shotsAreSavedOrHandedToDecoration() throws Exception {
        // The shutter is set to continuous shots: each one is saved straight to the album.
        CameraPreferenceAsyncImpl.instance().setShotType(ShotType.ContinuousShot);
        controller = Robolectric.buildActivity(CameraActivity.class,
                new Intent().putExtra(CameraParam.PARAM_CAMERA, new CameraParam())).setup();
        CameraActivity activity = controller.get();
        // The preview surface comes up, as the system's compositor would make it.
        SurfaceView surface = (SurfaceView) activity.findViewById(R.id.camera_surface);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            // A portrait surface, 480 wide and 640 high. Preview starts only after these
            // callbacks.
            callback.surfaceChanged(holder, PixelFormat.RGBX_8888, 480, 640);
        }
        waitFor(() -> camera() != null && ((ShadowCamera) Shadow.extract(camera())).isPreviewing());
        SlidableCameraButton shutter = (SlidableCameraButton) activity.findViewById(R.id.slidable_camera_btn);
        assertEquals(ShotType.ContinuousShot, shutter.getShotType());
        // as in the other cases, the tap waits for the shutter to be ready; an early tap is dropped
        waitFor(() -> shutter.getButton().isEnabled());
        tap(shutter.getButton());

        // The original goes to the save folder as the camera's JPEG (its EXIF kept), and the
        // camera stays.
        byte[] saved = Files.readAllBytes(savedPhoto().toPath());
        // A continuous shot is saved as the camera's bytes unchanged.
        assertTrue(Arrays.equals(lastShot, saved));
        // Nothing is started, so the camera screen stays.
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());

        // A single shot goes on to decoration.
        shutter.setShotType(ShotType.SingleShot);
        // Changing the shot type needs the preview running and the button enabled again before the
        // next tap.
        waitFor(() -> camera() != null && ((ShadowCamera) Shadow.extract(camera())).isPreviewing()
                && shutter.getShotType() == ShotType.SingleShot && shutter.getButton().isEnabled());
        // The ratio button turns the frame square.
        activity.findViewById(R.id.ratio_btn).performClick();
        waitFor(() -> shutter.getButton().isEnabled());
        assertEquals(AspectRatioType.ONE_TO_ONE, CameraPreferenceAsyncImpl.instance().getAspectRatioType());
        tap(shutter.getButton());
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent deco = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ImageDecoActivity.class.getName(), deco.getComponent().getClassName());
        assertEquals("CAMERA", deco.getStringExtra(ImageDecoActivity.PARAM_PHOTO_INPUT_TYPE));
        // The back camera is mounted at 90 degrees: the 2560x1920 shot is turned upright, cut
        // square and brought to the decoration's resolution.
        assertEquals(1280, deco.getIntExtra(ImageDecoActivity.PARAM_PHOTO_WIDTH, 0));
        assertEquals(1280, deco.getIntExtra(ImageDecoActivity.PARAM_PHOTO_HEIGHT, 0));
    }

    @Test
    public void liveModesSwitchFromTheLiveMenu() throws Exception {
        controller = Robolectric.buildActivity(CameraActivity.class,
                new Intent().putExtra(CameraParam.PARAM_CAMERA, new CameraParam())).setup();
        CameraActivity activity = controller.get();
        SurfaceView surface = (SurfaceView) activity.findViewById(R.id.camera_surface);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBX_8888, 480, 640);
        }
        waitFor(() -> camera() != null && ((ShadowCamera) Shadow.extract(camera())).isPreviewing());

        // Live menu: filter, then frame, then stamp; each shows its own controls over the preview.
        int[][] modes = {{R.id.live_filter_btn, R.id.live_filter_layout}, {R.id.live_frame_btn, R.id.live_frame_layout},
                {R.id.live_stamp_btn, R.id.live_stamp_btn_container}};
        for (int[] mode : modes) {
            // The live menu is reopened each round and idled so its buttons exist before one is
            // clicked.
            activity.findViewById(R.id.live_btn).performClick();
            ShadowLooper.idleMainLooper();
            activity.findViewById(mode[0]).performClick();
            waitFor(() -> activity.findViewById(mode[1]) != null
                    && activity.findViewById(mode[1]).getVisibility() == View.VISIBLE);
            for (int[] other : modes) {
                // Compares array references; mode is one of these same arrays.
                if (other != mode) {
                    assertTrue(activity.findViewById(other[1]).getVisibility() != View.VISIBLE);
                }
            }
        }

        // By finger: the live stamp's Stamps opens the stamp grid.
        Finger.tap(activity, activity.findViewById(R.id.deco_grid_btn));
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertEquals(StampTabActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // With the live frame open, a tap on the bare preview focuses, and Close closes the panel.
        activity.findViewById(R.id.live_btn).performClick();
        activity.findViewById(R.id.live_btn).performClick();
        activity.findViewById(R.id.live_frame_btn).performClick();
        View frame = activity.findViewById(R.id.live_frame_layout);
        waitFor(frame::isShown);
        int focused = focusCalls;
        Finger.tap(activity, 160, 150);
        waitFor(() -> focusCalls > focused);
        Finger.tap(activity, activity.findViewById(R.id.live_frame_close_btn));
        waitFor(() -> !frame.isShown());
    }

    private CameraActivity openCamera() throws Exception {
        controller = Robolectric.buildActivity(CameraActivity.class,
                new Intent().putExtra(CameraParam.PARAM_CAMERA, new CameraParam())).setup();
        CameraActivity activity = controller.get();
        SurfaceView surface = (SurfaceView) activity.findViewById(R.id.camera_surface);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBX_8888, 480, 640);
        }
        waitFor(() -> camera() != null && ((ShadowCamera) Shadow.extract(camera())).isPreviewing());
        return activity;
    }

    @Test
    public void topButtonsFlashTimerTouchShotAndFocus() throws Exception {
        CameraPreferenceAsyncImpl.instance().setShotType(ShotType.ContinuousShot);
        CameraActivity activity = openCamera();
        File folder = CameraBitmapSaver.getSaveDirectory();
        // A folder that does not exist yet counts 0 files.
        int before = folder.list() == null ? 0 : folder.list().length;
        // One camera: the first top button is the flash, then the timer, then touch-shot.
        View flashBtn = activity.findViewById(R.id.top_2nd_btn);
        for (FlashType type : new FlashType[] {FlashType.ON, FlashType.OFF, FlashType.AUTO}) {
            flashBtn.performClick();
            View popup = activity.findViewById(R.id.flash_select_layout);
            waitFor(() -> popup.getVisibility() == View.VISIBLE);
            // Popup items are tagged with their FlashType.
            View item = popup.findViewWithTag(type);
            assertNotNull(type.name(), item);
            item.performClick();
            // paramName is the value the camera's flash mode must then report.
            waitFor(() -> type.paramName.equals(camera().getParameters().getFlashMode()));
        }

        // A 2 second timer: the shutter counts down and shoots only when it runs out.
        activity.findViewById(R.id.top_3rd_btn).performClick();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.timer_02s_btn).performClick();
        ShadowLooper.idleMainLooper();
        SlidableCameraButton shutter = (SlidableCameraButton) activity.findViewById(R.id.slidable_camera_btn);
        waitFor(() -> shutter.getButton().isEnabled());
        tap(shutter.getButton());
        ShadowLooper.idleMainLooper();
        // Right after the tap the timer shows 2 and no file has been written.
        assertEquals("2", ((android.widget.TextView) activity.findViewById(R.id.camera_timer_tv)).getText().toString());
        assertEquals(before, folder.list() == null ? 0 : folder.list().length);
        // Advances the main looper's clock by 3 s, past the 2 s timer.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        // Exactly one new file, and the shutter ready again, before the timer is turned off.
        waitFor(() -> folder.list().length == before + 1 && shutter.getButton().isEnabled());
        activity.findViewById(R.id.top_3rd_btn).performClick();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.timer_off_btn).performClick();

        // Touch-shot off, a tap on the preview focuses there and takes nothing.
        View preview = activity.findViewById(R.id.camera_control_layout);
        int focused = focusCalls;
        tap(preview);
        waitFor(() -> focusCalls > focused);
        // Still one new file: the focus tap took no picture.
        assertEquals(before + 1, folder.list().length);

        // Touch-shot: a tap on the preview takes the picture.
        activity.findViewById(R.id.top_4th_btn).performClick();
        waitFor(() -> shutter.getButton().isEnabled());
        tap(preview);
        waitFor(() -> folder.list().length == before + 2);
    }

    @Test
    public void resolutionSetsPictureSizeAndStripShowsNewShot() throws Exception {
        // The original-photo resolution in the save settings picks the camera's picture size:
        // highest takes the sensor's full size, medium the size nearest the target.
        Robolectric.setupContentProvider(MediaStoreProvider.class, android.provider.MediaStore.AUTHORITY);
        SavePreference save = SavePreferenceAsyncImpl.instance();
        save.setPhotoResolution(SavePreference.PhotoType.ORIGINAL, ResolutionType.HIGHEST);
        openCamera();
        assertEquals(2560, camera().getParameters().getPictureSize().width);
        // The first camera is closed and opened cleared, so openCamera waits for the new one.
        controller.pause().stop().destroy();
        opened = null;
        save.setPhotoResolution(SavePreference.PhotoType.ORIGINAL, ResolutionType.MEDIUM);
        CameraPreferenceAsyncImpl.instance().setShotType(ShotType.ContinuousShot);
        CameraActivity activity = openCamera();
        // 1600 is the MEDIUM choice among the offered sizes.
        assertEquals(1600, camera().getParameters().getPictureSize().width);

        // The album button opens the strip of recent photos; a shot taken then comes first in it.
        activity.findViewById(R.id.album_btn).performClick();
        waitFor(() -> activity.findViewById(R.id.album_preview_list) != null);
        HorizontalListView strip = (HorizontalListView) activity.findViewById(R.id.album_preview_list);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.album_preview_layout).getVisibility());
        SlidableCameraButton shutter = (SlidableCameraButton) activity.findViewById(R.id.slidable_camera_btn);
        waitFor(() -> shutter.getButton().isEnabled());
        tap(shutter.getButton());
        File folder = CameraBitmapSaver.getSaveDirectory();
        waitFor(() -> strip.getAdapter().getCount() > 0);
        // The newest file by lastModified must be the strip's first item.
        File newest = folder.listFiles()[0];
        for (File f : folder.listFiles()) {
            if (f.lastModified() > newest.lastModified()) {
                newest = f;
            }
        }
        assertTrue(strip.getAdapter().getItem(0).toString(), newest.getPath().equals(pathOf(strip.getAdapter().getItem(0))));
    }

    /**
     * A square shot at the highest resolution: the original is cut square from the camera's JPEG
     * and keeps its EXIF (orientation, camera, time).
     */
    @Test
    public void squareShotSavesTheOriginalCutWithItsExif() throws Exception {
        CameraPreferenceAsyncImpl.instance().setShotType(ShotType.ContinuousShot);
        CameraActivity activity = openCamera();
        SlidableCameraButton shutter = (SlidableCameraButton) activity.findViewById(R.id.slidable_camera_btn);
        waitFor(() -> shutter.getButton().isEnabled());
        // Switches from the FOUR_TO_THREE ratio set in setUp to ONE_TO_ONE.
        activity.findViewById(R.id.ratio_btn).performClick();
        waitFor(() -> shutter.getButton().isEnabled());
        assertEquals(AspectRatioType.ONE_TO_ONE, CameraPreferenceAsyncImpl.instance().getAspectRatioType());
        tap(shutter.getButton());

        File saved = savedPhoto();
        BufferedImage square = ImageIO.read(saved);
        // 1920 is the short side of 2560x1920. At HIGHEST the cut is not scaled.
        assertEquals(1920, square.getWidth());
        assertEquals(1920, square.getHeight());
        ExifInterface exif = new ExifInterface(saved.getPath());
        // Orientation 6 is kept, so the pixels are not turned; the EXIF still carries the
        // rotation.
        assertEquals("6", exif.getAttribute(ExifInterface.TAG_ORIENTATION));
        assertEquals("Maker", exif.getAttribute(ExifInterface.TAG_MAKE));
        assertEquals("2014:12:25 10:00:00", exif.getAttribute(ExifInterface.TAG_DATETIME));
    }

    /** Live frame: the frame picked over the preview is drawn into the saved shot. */
    @Test
    public void liveFrameIsInTheSavedShot() throws Exception {
        CameraPreferenceAsyncImpl.instance().setShotType(ShotType.ContinuousShot);
        CameraActivity activity = openCamera();
        activity.findViewById(R.id.live_btn).performClick();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.live_frame_btn).performClick();
        HorizontalListView list = (HorizontalListView) activity.findViewById(R.id.frame_list);
        // Needs at least two entries, since entry 1 is picked.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        View row = list.getAdapter().getView(1, null, list);
        // The thumbnail must have loaded before the item click is sent.
        waitFor(() -> ((FrameAdapter.ViewHolder) row.getTag()).thumbFrame.getTag(R.id.safe_bitmap_tag) != null);
        list.performItemClick(row, 1, list.getAdapter().getItemId(1));
        View frame = activity.findViewById(R.id.frame_image);
        waitFor(() -> frame.getTag(R.id.safe_bitmap_tag) != null && ((SafeBitmap) frame.getTag(R.id.safe_bitmap_tag)).getBitmap() != null);
        SlidableCameraButton shutter = (SlidableCameraButton) activity.findViewById(R.id.slidable_camera_btn);
        waitFor(() -> shutter.getButton().isEnabled());
        tap(shutter.getButton());
        // the black shot has the frame's white border
        int corner = ImageIO.read(savedPhoto()).getRGB(1, 1);
        // The low byte of an ARGB int is blue. Above 200 at (1, 1) means near white over the
        // all-zero black shot.
        assertTrue(Integer.toHexString(corner), (corner & 0xff) > 200);
    }

    /**
     * Reads the item's public field named path; getField throws NoSuchFieldException when there is
     * none.
     */
    private static String pathOf(Object item) throws Exception {
        java.lang.reflect.Field path = item.getClass().getField("path");
        path.setAccessible(true);
        return (String) path.get(item);
    }
}
