/*
 * Starts the popup through its static helper, builds the activity from the intent that call
 * recorded, and finds the message in the dialog it shows. Tapping the dialog's positive button
 * must finish the popup and start the target intent that was passed in.
 */
package jp.quatenex.pick.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import jp.quatenex.pick.R;

/** The popup a notification raises over the lock screen: shows its message and opens the target on "yes". */
@RunWith(RobolectricTestRunner.class)
public class NotificationPopupActivityTest {

    @Test
    public void showsTheMessageAndOpensTheTarget() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent target = new Intent(app, DmDetailActivity.class);
        NotificationPopupActivity.startActivity(app, "Pick", "sora sent you a message", target);
        // Robolectric only records started intents, so the popup is built from the recorded
        // intent.
        Intent popupIntent = shadowOf(app).getNextStartedActivity();
        final NotificationPopupActivity popup = Robolectric.buildActivity(NotificationPopupActivity.class, popupIntent).setup().get();

        // waitFor idles the main looper, so a dialog shown from posted work also appears.
        PickUiTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(PickUiTestSupport.findText(dialog.getWindow().getDecorView(), "sora sent you a message"));

        dialog.findViewById(R.id.dialog_positive_button).performClick();
        assertTrue(popup.isFinishing());
        // The popup's own start was taken from the queue earlier, so the next recorded intent is
        // the one the positive button started.
        assertEquals(DmDetailActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
