/*
 * Checks that, for every sound kind, each sound that can be chosen points at raw resources bundled
 * in the app. getIdentifier returns 0 for a missing name, so a non-zero id means the file is
 * there.
 */
package jp.quatenex.pick.android.sound;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every sound the sound lists offer, for every kind of sound, is a raw file the app carries. */
@RunWith(RobolectricTestRunner.class)
public class SoundProviderTest {
    @Test
    public void everyListedSoundIsARawFile() {
        Application app = RuntimeEnvironment.getApplication();
        SoundProvider sounds = SoundProvider.getInstance(app);
        for (SoundProvider.TYPE type : SoundProvider.TYPE.values()) {
            SoundData[] list = sounds.getSoundDataArray(type);
            // Each kind must list at least two entries.
            assertTrue(type + " has sounds to choose", list.length > 1);
            for (SoundData sound : list) {
                for (String file : new String[] { sound.soundFile, sound.soundFileB }) {
                    // Entries at or below ID_NONE and empty file names are not looked up. Both the
                    // primary file and the B file are checked.
                    if (sound.soundId > SoundConstant.ID_NONE && !file.isEmpty()) {
                        int id = app.getResources().getIdentifier(file, "raw", app.getPackageName());
                        assertTrue(type + " " + file, id != 0);
                    }
                }
            }
        }
        // refresh_pull is checked on its own, outside the sound lists.
        assertTrue(app.getResources().getIdentifier("refresh_pull", "raw", app.getPackageName()) != 0);
    }
}
