/*
 * Drives DateTimePicker's time dialog as a user would. Each pick opens the dialog, sets a time on
 * the latest TimePickerDialog and presses its positive button. The listener writes what the picker
 * reports into a list that the assertions compare in call order. A second test sends the back key
 * as a down and an up event and counts the cancels.
 */
package jp.quatenex.pick.android.camera.deco.helper;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import jp.quatenex.pick.android.camera.deco.stamp.DateTimeProperties;

/** A time stamp's time: a 12-hour stamp gets 1-12 with AM/PM (midnight and noon are 12); a 24-hour one the hour as set. */
@RunWith(RobolectricTestRunner.class)
public class DateTimePickerTest {

    /**
     * JUnit makes a new test instance for each test method, so this list starts empty in every
     * test.
     */
    private final List<String> picked = new ArrayList<>();

    /**
     * Relies on the dialog that showTimePickerDialog opens being the latest one ShadowDialog has
     * recorded.
     */
    private void pick(DateTimePicker picker, boolean is24Hour, int hour, int minute) {
        picker.showTimePickerDialog(new DateTimePicker.OnDateTimeSetCompletedListener() {
            public void onSetCompleted(DateTimeProperties p) {
                picked.add(p.hourType + " " + p.hour + ":" + p.min);
            }

            public void onCancel() {
                picked.add("cancel");
            }
        }, is24Hour);
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The hour is always given on the 0-23 scale, whichever display mode the dialog uses.
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void twelveHourStampsTakeAmPmAnd24HourOnesTheHour() {
        DateTimePicker picker = new DateTimePicker(Robolectric.buildActivity(Activity.class).setup().get());
        pick(picker, false, 0, 5);
        pick(picker, false, 12, 30);
        pick(picker, false, 13, 45);
        pick(picker, true, 0, 5);
        // Traced: hour 0 becomes AM 12, 12 becomes PM 12, 13 becomes PM 1, and the 24-hour pick
        // keeps 0 with hourType NONE. Minutes are not zero-padded, so 5 reads "5".
        assertEquals(List.of("AM 12:5", "PM 12:30", "PM 1:45", "NONE 0:5"), picked);
    }

    /** The back key reports one cancel, though the dialog's key listener sees key down and key up. */
    @Test
    public void backCancelsOnce() {
        DateTimePicker picker = new DateTimePicker(Robolectric.buildActivity(Activity.class).setup().get());
        picker.showTimePickerDialog(new DateTimePicker.OnDateTimeSetCompletedListener() {
            public void onSetCompleted(DateTimeProperties p) {
                picked.add("set");
            }

            public void onCancel() {
                picked.add("cancel");
            }
        }, false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Both events go through dispatchKeyEvent. A listener that cancelled on each of them would
        // add "cancel" twice.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(List.of("cancel"), picked);
    }
}
