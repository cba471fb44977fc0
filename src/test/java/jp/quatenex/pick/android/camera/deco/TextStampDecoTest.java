/*
 * Runs the text-stamp decoration flow on ImageDecoActivity under Robolectric. It is opened in
 * open() with a direct-edit intent on a 640x640 green JPEG in the cache folder and an output URI
 * beside it. Each screen in the chain is built by hand from the intent the previous one started,
 * and each result is delivered back with receiveResult. Private fields of ImageDecoActivity are
 * read by reflection to inspect stamp state and to build a TextColorController from the activity's
 * own parts. removeFont deletes the font placed by open() only when this test created it.
 */
package jp.quatenex.pick.android.camera.deco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.camera.activity.ImageDecoActivity;
import jp.quatenex.pick.android.camera.activity.TextFontActivity;
import jp.quatenex.pick.android.camera.activity.TextInputActivity;
import jp.quatenex.pick.android.camera.activity.TextTabActivity;
import jp.quatenex.pick.android.camera.deco.controller.MarginController;
import jp.quatenex.pick.android.camera.deco.controller.TextColorController;
import jp.quatenex.pick.android.camera.deco.controller.TextColorController.ColorPickerType;
import jp.quatenex.pick.android.camera.deco.model.DecoModel;
import jp.quatenex.pick.android.camera.deco.model.TextInfo;
import jp.quatenex.pick.android.camera.deco.stamp.StampController;
import jp.quatenex.pick.android.camera.resource.model.FontType;

/**
 * Job 5: typed text, set in a device font and coloured from the palette, becomes a text stamp on
 * the photo. The device's fonts are read from /system/fonts, which this host lacks: the test puts
 * Android's DroidSans.ttf (shipped in Robolectric's runtime) there, as a device holds it.
 */
@RunWith(RobolectricTestRunner.class)
public class TextStampDecoTest {

    /**
     * Target path of the font, under the device font base path.
     */
    private static final File FONT = new File(FontType.SYSTEM_FONT_BASE_PATH, "DroidSans.ttf");
    /**
     * True only when open() copied the font, so removeFont does not delete a file that was already
     * there.
     */
    private boolean fontAdded;
    /**
     * True only when mkdirs created the font folder; removeFont then deletes it and its parent,
     * which succeeds only while they are empty.
     */
    private boolean fontDirAdded;
    private ImageDecoActivity activity;

    /**
     * Advances the main looper 100 ms per round and sleeps 10 ms for background threads, for up to
     * 1000 rounds. It does not fail on timeout, leaving that to the assertion that follows, and
     * idles once more at the end to run whatever just came due.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void open() throws Exception {
        if (!FONT.exists()) {
            fontDirAdded = FONT.getParentFile().mkdirs();
            // Copies the font that ships in Robolectric's runtime from the test classpath.
            try (InputStream in = getClass().getClassLoader().getResourceAsStream("fonts/DroidSans.ttf")) {
                Files.copy(in, FONT.toPath());
            }
            fontAdded = true;
        }
        Context context = RuntimeEnvironment.getApplication();
        File input = new File(context.getCacheDir(), "text_input.jpg");
        Bitmap photo = Bitmap.createBitmap(640, 640, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(input)) {
            // The photo's content only needs to form an image to decorate.
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Direct-edit action with a file URI as input and EXTRA_OUTPUT naming where the edit would
        // be saved.
        Intent intent = new Intent("jp.quatenex.linecamera.android.DIRECT_EDIT", Uri.fromFile(input), context, ImageDecoActivity.class)
                .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(context.getCacheDir(), "text_output.jpg")));
        activity = Robolectric.buildActivity(ImageDecoActivity.class, intent).setup().get();
        // Runs the work the activity posted while starting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void removeFont() {
        if (fontAdded) {
            // The file goes before the folders, so their deletes can succeed.
            FONT.delete();
        }
        if (fontDirAdded) {
            FONT.getParentFile().delete();
            FONT.getParentFile().getParentFile().delete();
        }
    }

    /** An unselected visible colour button of a palette row (1 is the button that opens the HSV picker). */
    private static View swatch(android.view.ViewGroup row) {
        // Depth-first over a palette row. It returns the first leaf whose tag is an Integer
        // colour, is not selected, is not 1 and has nonzero alpha (which skips transparent
        // entries), or null if none.
        for (int i = 0; i < row.getChildCount(); i++) {
            View child = row.getChildAt(i);
            if (child instanceof android.view.ViewGroup) {
                View found = swatch((android.view.ViewGroup) child);
                if (found != null) {
                    return found;
                }
            } else if (child.getTag() instanceof Integer && !child.isSelected() && (Integer) child.getTag() != 1
                    && Color.alpha((Integer) child.getTag()) != 0) {
                return child;
            }
        }
        return null;
    }

    @Test
    public void typedTextInAFontAndColourBecomesAStamp() throws Exception {
        // The text button switches the panel; the grid button then asks for text input with
        // startActivityForResult.
        activity.findViewById(R.id.text_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.deco_grid_btn).performClick();
        ShadowActivity.IntentForResult input = shadowOf(activity).getNextStartedActivityForResult();
        Activity inputScreen = Robolectric.buildActivity(TextInputActivity.class, input.intent).setup().get();
        ((EditText) inputScreen.findViewById(R.id.text_input_edit_text)).setText("Hello");
        // OK on the input screen starts the tab screen for a result.
        inputScreen.findViewById(R.id.text_ok_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult tabs = shadowOf(inputScreen).getNextStartedActivityForResult();

        // the font tab lists the device font; picking it renders the text (Robolectric hosts no
        // tab children, so the font tab opens alone with the extras TextTabActivity hands its tabs)
        assertEquals(TextTabActivity.class.getName(), tabs.intent.getComponent().getClassName());
        // new Intent(tabs.intent) copies the action and extras; setClass only changes the target.
        Intent fontTab = new Intent(tabs.intent).setClass(activity, TextFontActivity.class);
        TextFontActivity fonts = Robolectric.buildActivity(TextFontActivity.class, fontTab).setup().get();
        ListView list = (ListView) fonts.findViewById(R.id.font_list);
        // Waits until the font list's adapter is set.
        waitFor(() -> list.getAdapter() != null);
        int row = -1;
        // Stops at the first row whose text is DroidSans, clicking it; rows without the parent
        // layout are skipped.
        for (int i = 0; i < list.getAdapter().getCount() && row < 0; i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (v.findViewById(R.id.font_item_parent_layout) != null && "DroidSans".equals(((android.widget.TextView) v.findViewById(R.id.font_item_text)).getText().toString())) {
                row = i;
                v.findViewById(R.id.font_item_parent_layout).performClick();
            }
        }
        assertTrue(row >= 0);
        waitFor(fonts::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(fonts).getResultCode());
        // The font result goes back through the input screen, which finishes; its own result then
        // reaches the deco activity.
        shadowOf(inputScreen).receiveResult(tabs.intent, Activity.RESULT_OK, shadowOf(fonts).getResultIntent());
        assertTrue(inputScreen.isFinishing());
        shadowOf(activity).receiveResult(input.intent, Activity.RESULT_OK, shadowOf(inputScreen).getResultIntent());

        // stampCtl is private; reflection gives the activity's own StampController.
        java.lang.reflect.Field f = ImageDecoActivity.class.getDeclaredField("stampCtl");
        f.setAccessible(true);
        StampController stamps = (StampController) f.get(activity);
        waitFor(() -> activity.findViewById(R.id.stamp_image_view_tag) != null);
        assertNotNull(activity.findViewById(R.id.stamp_image_view_tag));
        TextInfo text = stamps.getTextInfoFromFocusedStamp();
        assertEquals(Arrays.asList("Hello"), text.textList);
        // The stamp keeps the absolute path of the chosen font file.
        assertEquals(FONT.getAbsolutePath(), text.textFontPath);

        // the colour panel opened with the stamp: a palette colour re-renders the stamp in it
        ListView palette = (ListView) activity.findViewById(R.id.palette_color_picker_list_view);
        View swatch = null;
        // Scans palette rows until one yields a usable swatch.
        for (int i = 0; swatch == null && i < palette.getAdapter().getCount(); i++) {
            swatch = swatch((android.view.ViewGroup) palette.getAdapter().getView(i, null, palette));
        }
        int colour = (Integer) swatch.getTag();
        assertTrue(colour != Color.BLACK);
        // Compared by reference: a new bitmap object shows the stamp was rendered again.
        Object before = stamps.getBitmapFromFocusedStamp();
        swatch.performClick();
        waitFor(() -> stamps.getBitmapFromFocusedStamp() != before);
        assertTrue(stamps.getBitmapFromFocusedStamp() != before);
        // The text info's colour is read after the panel closes.
        activity.findViewById(R.id.text_color_close_btn).performClick();
        waitFor(() -> stamps.getTextInfoFromFocusedStamp().textColor == colour);
        assertEquals(colour, stamps.getTextInfoFromFocusedStamp().textColor);
        assertEquals(FONT.getAbsolutePath(), stamps.getTextInfoFromFocusedStamp().textFontPath);
        assertTrue(activity.isDecoChanged());
    }

    /** The outline picker chosen on a colour controller that is not yet set up stays chosen. */
    @Test
    public void outlinePickerChosenFirstStays() throws Exception {
        // Reads the three private parts in the order the constructor below takes them: stamp
        // controller, margin controller, deco model.
        Object[] parts = new Object[3];
        String[] names = { "stampCtl", "marginController", "decoModel" };
        for (int i = 0; i < 3; i++) {
            java.lang.reflect.Field f = ImageDecoActivity.class.getDeclaredField(names[i]);
            f.setAccessible(true);
            parts[i] = f.get(activity);
        }
        // Built fresh from the activity's live parts, with no further setup before the picker type
        // is set.
        TextColorController colours = new TextColorController(activity, (StampController) parts[0],
                (MarginController) parts[1], (DecoModel) parts[2], null);
        // The picker type is chosen before anything else has run on the controller.
        colours.setPickerType(ColorPickerType.OUT_LINE_PALETTE);
        assertEquals(ColorPickerType.OUT_LINE_PALETTE, colours.getPickerType());
    }
}
