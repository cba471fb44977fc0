/*
 * Mutable holder for one parsed sound entry: an id, a name and two file strings. SoundDataParser
 * fills it through the setters, and readers use either the public fields or the getters.
 */
package jp.quatenex.pick.android.sound;

public class SoundData {
    public int soundId;
    /**
     * Empty rather than null when the XML entry lacks the matching element. soundId likewise
     * starts at 0, which equals SoundConstant.ID_NONE.
     */
    public String soundFile = "";
    public String soundFileB = "";
    public String soundName = "";

    public int getSoundId() {
        return soundId;
    }
    public void setSoundId(int soundId) {
        this.soundId = soundId;
    }

    public String getSoundFile() {
        return soundFile;
    }
    public String getSoundFileB() {
        return soundFileB;
    }

    public void setSoundFile(String soundFile) {
        this.soundFile = soundFile;
    }
    public void setSoundFileB(String soundFileB) {
        this.soundFileB = soundFileB;
    }

    public String getSoundName() {
        return soundName;
    }
    public void setSoundName(String soundName) {
        this.soundName = soundName;
    }

}
