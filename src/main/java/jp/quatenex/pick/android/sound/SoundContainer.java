/*
 * Holds the sound choices for one SoundProvider.TYPE and the user's current pick among them. The
 * constructor maps the type to a raw XML resource name, and SoundDataParser loads that list.
 * initialize then stores the list by soundId in file order, prefixing follow and favorite names,
 * and loadState restores the selection from SharedPreferences. setSound changes the selection and
 * saves it. The getters read from the map by either the selected id or a given id.
 */
package jp.quatenex.pick.android.sound;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.util.PreferencesUtils;

public class SoundContainer {
    /**
     * Also used as the SharedPreferences file name, shared by every container. preferenceKey keeps
     * each type's entry apart.
     */
    private static String TAG = "SoundContainer";
    private static String PREFIX_PREF_ID= "sound_id_";

    /**
     * Keyed by soundId in parse order. A repeated id replaces the earlier entry's value but keeps
     * its original position.
     */
    private LinkedHashMap<Integer,SoundData> containerMap;
    private int selectedId; // 현재 선택한 soundId


    private SoundProvider.TYPE type;
    private String SOUND_ACTION_PICK = "sound_action_pick";
    private String SOUND_ACTION_FOLLOW = "sound_action_follow";
    private String SOUND_ACTION_FAVORITE = "sound_action_favorite";
    private String SOUND_LIST_REFRESH = "sound_list_refresh";
    private String SOUND_CAMEARA_BUTTON = "sound_camera_button";
    private String SOUND_PUSH_NOTIFICATON = "sound_push_notification";

    public String STRING_NAME_NONE;
    public String STRING_NAME_RANDOM;
    public String STRING_NAME_FOLLOW;
    public String STRING_NAME_FAVORITE;


    private Context context;
    private String rawDatasName;
    /**
     * PREFIX_PREF_ID plus the raw resource name, for example sound_id_sound_action_pick for
     * TYPE_ACTION_PICK.
     */
    private String preferenceKey;


    public SoundContainer(Context context, SoundProvider.TYPE type){
        this.context        = context;
        this.rawDatasName   = getRawDataName(type);
        this.type           = type;
        this.preferenceKey  = PREFIX_PREF_ID + rawDatasName;

        //action name
        this.STRING_NAME_NONE      = context.getString(R.string.setting_sound_none);
        this.STRING_NAME_RANDOM    = context.getString(R.string.setting_sound_random);
        this.STRING_NAME_FOLLOW    = context.getString(R.string.setting_sound_follow);
        this.STRING_NAME_FAVORITE  = context.getString(R.string.setting_sound_favorite);

        // Must run last, because it reads rawDatasName, type and the STRING_NAME_ prefixes set
        // above.
        initialize();
    }

    /**
     * A type not listed in the switch leaves the name null.
     */
    private String getRawDataName(SoundProvider.TYPE type){
        String name = null;
        switch (type) {
            case TYPE_ACTION_PICK:
                name = SOUND_ACTION_PICK;
                break;
            case TYPE_ACTION_FOLLOW:
                name = SOUND_ACTION_FOLLOW;
                break;
            case TYPE_ACTION_FAVORITE:
                name = SOUND_ACTION_FAVORITE;
                break;
            case TYPE_LIST_REFRESH:
                name = SOUND_LIST_REFRESH;
                break;
            case TYPE_CAMERA_BUTTON:
                name = SOUND_CAMEARA_BUTTON;
                break;
            case TYPE_PUSH_NOTIFICATION:
                name = SOUND_PUSH_NOTIFICATON;
                break;
        }
        return name;
    }


    private void initialize(){
        //load
        SoundDataParser parser = new SoundDataParser(context);
        List<SoundData> containerList = parser.loadSoundData(rawDatasName);

        // A null list, returned when no raw resource has this name, yields an empty map, so later
        // lookups never find a null map.
        if(containerList != null){
            containerMap = new LinkedHashMap<Integer, SoundData>(containerList.size());
            for(SoundData data : containerList){

                // Only ids above ID_NONE get the prefix, so the 0 and -1 entries keep their own
                // names. For example, follow id 3 named Bell becomes STRING_NAME_FOLLOW followed
                // by Bell.
                if(type == SoundProvider.TYPE.TYPE_ACTION_FOLLOW
                        && data.soundId > SoundConstant.ID_NONE) {
                    data.soundName = STRING_NAME_FOLLOW + data.soundName;
                }
                else if(type == SoundProvider.TYPE.TYPE_ACTION_FAVORITE
                        && data.soundId > SoundConstant.ID_NONE){
                    data.soundName = STRING_NAME_FAVORITE + data.soundName;
                }

                containerMap.put(data.soundId, data);
            }
        }
        else{
            containerMap = new LinkedHashMap<Integer, SoundData>();
        }
        //load preference
        loadState();
    }

    // 현재 Container의 SoundData size 반환
    public int getSoundDataSize(){
        return containerMap.size();
    }

    // 현재 Container의 SoundDataList 반환.
    public SoundData[] getSoundDataList(){
        // The array follows the map's insertion order, which is the order of the data entries in
        // the XML.
        Collection<SoundData> soundDataList = containerMap.values();
        return soundDataList.toArray(new SoundData[containerMap.size()]);
    }

    // 현재 사운드 id정보를 set.
    public void setSound(int soundId) {
        // An id that is not in the map is stored as ID_NONE. Either way, the value is written to
        // preferences right away.
        selectedId = soundId;
        if(containerMap.get(selectedId) == null){
            selectedId = SoundConstant.ID_NONE;
        }
        saveState(); // 설정정보를 저장
    }

    // soundId가 현재 Container에 있는지 확인
    public boolean hasSoundId(int soundId) {
        if(containerMap.get(soundId) == null){
            return false;
        }
        else{
            return true;
        }
    }

    public int getSoundId() {
        return selectedId;
    }
    public String getSoundFile(){
        return getSoundFile(selectedId);
    }
    public String getSoundFile(int soundId){
        // The id must be in the map. For an absent id, get returns null and the field read throws
        // NullPointerException. The same holds for getSoundFileB(int) and getSoundName(int).
        SoundData soundData = containerMap.get(soundId);
        return soundData.soundFile;
    }
    public String getSoundFileB(){
        return getSoundFileB(selectedId);
    }
    public String getSoundFileB(int soundId){
        SoundData soundData = containerMap.get(soundId);
        return soundData.soundFileB;
    }
    public String getSoundName(){
        return getSoundName(selectedId);
    }
    public String getSoundName(int soundId){
        SoundData soundData = containerMap.get(soundId);
        return soundData.soundName;
    }


    /**
     * Called from initialize after the map is filled, because the default id is taken from the
     * map.
     */
    void loadState(){
        SharedPreferences servicePrefs = context.getSharedPreferences(TAG, PreferencesUtils.getMode());
        SoundData[] soundArr = getSoundDataList();
        int ID_DEFAULT = SoundConstant.ID_NONE;
        // With no saved value, the default is the entry at index INDEX_DEFAULT in file order. For
        // ids 0, 5, 7 that is 5. With fewer than two entries, the default stays ID_NONE.
        if(SoundConstant.INDEX_DEFAULT < soundArr.length){
            ID_DEFAULT = soundArr[SoundConstant.INDEX_DEFAULT].soundId; // 아무 설정정보가 없을때 INDEX_DEFAULT 위치의 item을 default로 설정.
        }
        selectedId = servicePrefs.getInt(preferenceKey, ID_DEFAULT);
        SoundData data = containerMap.get(selectedId);

        // A saved or default id that SoundUtility.isInvalidSoundFile rejects falls back to
        // ID_NONE. That fallback is kept in memory only and not written to preferences.
        if(true == SoundUtility.isInvalidSoundFile(context, data)){
            selectedId = SoundConstant.ID_NONE;
        }
    }

    private void saveState() {
        SharedPreferences.Editor prefEditor = context.getSharedPreferences(TAG,  PreferencesUtils.getMode()).edit();
        prefEditor.putInt(preferenceKey, selectedId);
        // commit writes synchronously. Its boolean result is not checked.
        prefEditor.commit();
    }



}
