/*
 * Plays short UI sounds from the app's raw resources and keeps one SoundContainer per TYPE inside
 * a singleton that is built lazily. Each per-type accessor switches on TYPE and delegates to the
 * matching container. The play overloads pick a resource name (fixed, chosen by id, random, or the
 * alternate "B" file) and all end in play(String). That method raises the system stream to the
 * notification stream's volume, starts an AsyncPlayer, and posts a runnable that puts the earlier
 * system volume back after MAX_PLAY_TIME ms. The static context is set by the first getInstance
 * call, so that call must come before anything else.
 */
package jp.quatenex.pick.android.sound;

import android.content.Context;
import android.media.AsyncPlayer;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;

import java.util.Locale;
import java.util.Random;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;

public class SoundProvider
{
	public static final LogObject LOG = new LogObject( "SoundProvider" );
	private final static String TAG = "SoundProvider";
	/**
	 * Milliseconds after a play starts before the system stream volume is restored. A new play
	 * inside this window cancels the pending restore and posts a fresh one, so the countdown
	 * restarts from the latest play.
	 */
	private static final int MAX_PLAY_TIME = 2000;
	
	public enum TYPE{
		TYPE_ACTION_PICK,
		TYPE_ACTION_FOLLOW, 
		TYPE_ACTION_FAVORITE,
		TYPE_LIST_REFRESH ,
		TYPE_CAMERA_BUTTON,
		TYPE_PUSH_NOTIFICATION,
	}
	public enum REFRESH {
		REFRESH_PULL,
		REFRESH_RELEASE,
		REFRESH_LOADING_END
	};
	
	private SoundContainer containerActionPick;
	private SoundContainer containerActionFollow;
	private SoundContainer containerActionFavorite;
	private SoundContainer containerListRefresh;
	private SoundContainer containerCameraButton;
	private SoundContainer containerPushNotification;
	
	/**
	 * Assigned only by the first getInstance call, and the Context passed to later calls is
	 * ignored. It is read by play, convertUri and the restore runnable.
	 */
	private static Context context;
	/**
	 * Raw resource names that play(REFRESH) uses directly. They bypass the containers, so a type's
	 * on/off setting has no effect on them.
	 */
	private String SOUND_FILE_REFRESH_PULL = "refresh_pull";
	private String SOUND_FILE_REFRESH_RELEASE = "refresh_release";
	private String SOUND_FILE_REFRESH_LOADING_END = "refresh_loading_end";
	
	
	private static SoundProvider instance = null;	
	
	/**
	 * A no-argument Handler binds to the Looper of the thread that builds the singleton, so
	 * restore runnables run on that thread.
	 */
	private Handler soundHandler = new Handler();
	
	/**
	 * The most recently posted restore. While its finished flag is false, play reuses the volume
	 * it saved instead of reading the stream again.
	 */
	private EndOfMaxPlayTimeRunnable lastEndOfMaxPlayTimeRunnable;
	
	private SoundProvider() {
		initialize();
	}
	
	/**
	 * Double-checked creation: the outer null test skips locking once the instance exists, and the
	 * inner test stops two racing first callers from both constructing it. context is assigned
	 * before the constructor because initialize passes it to every container.
	 */
	public static SoundProvider getInstance(Context c){
		if(instance == null){
			synchronized (SoundProvider.class)
			{
				if (instance == null) {
					context = c;
					instance = new SoundProvider();
				}
				
			}
		}
		return instance;
	}

	/**
	 * Creates one container per TYPE constant, so the accessors below never find a null container
	 * for any current constant. Must run after context is set.
	 */
	private void initialize() {
		containerActionPick = new SoundContainer(context, TYPE.TYPE_ACTION_PICK); 
		containerActionFollow = new SoundContainer(context, TYPE.TYPE_ACTION_FOLLOW); 
		containerActionFavorite = new SoundContainer(context, TYPE.TYPE_ACTION_FAVORITE); 
		containerListRefresh = new SoundContainer(context, TYPE.TYPE_LIST_REFRESH); 
		containerCameraButton = new SoundContainer(context, TYPE.TYPE_CAMERA_BUTTON); 
		containerPushNotification = new SoundContainer(context, TYPE.TYPE_PUSH_NOTIFICATION); 
		
	}
	

	/**
	 * Returns the matching container's list. The default branch is reached only by a TYPE constant
	 * without a case, and it leaves the result null.
	 */
	public SoundData[] getSoundDataArray(TYPE type) {
		SoundData[] soundDataList = null;
		
		switch (type) {
		case TYPE_ACTION_PICK:
			soundDataList = containerActionPick.getSoundDataList();
			break;
		case TYPE_ACTION_FOLLOW:
			soundDataList = containerActionFollow.getSoundDataList();
			break;
		case TYPE_ACTION_FAVORITE:
			soundDataList = containerActionFavorite.getSoundDataList();
			break;
		case TYPE_LIST_REFRESH:
			soundDataList = containerListRefresh.getSoundDataList();
			break;
		case TYPE_CAMERA_BUTTON:
			soundDataList = containerCameraButton.getSoundDataList();
			break;
		case TYPE_PUSH_NOTIFICATION:
			soundDataList = containerPushNotification.getSoundDataList();
			break;
		default:
			break;
		}
		return soundDataList;
	}
	
	
	public void setSound(TYPE type, int soundId) {
		switch (type) {
		case TYPE_ACTION_PICK:
			containerActionPick.setSound(soundId);
			break;
		case TYPE_ACTION_FOLLOW:
			containerActionFollow.setSound(soundId);
			break;
		case TYPE_ACTION_FAVORITE:
			containerActionFavorite.setSound(soundId);
			break;
		case TYPE_LIST_REFRESH:
			containerListRefresh.setSound(soundId);
			break;
		case TYPE_CAMERA_BUTTON:
			containerCameraButton.setSound(soundId);
			break;
		case TYPE_PUSH_NOTIFICATION:
			containerPushNotification.setSound(soundId);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Returns the type's current id, or 0 if no case matches. Across this class, 0 means the sound
	 * is off and -1 means "pick a random entry".
	 */
	public int getSoundId(TYPE type) {
		int soundId = 0;
		switch (type) {
		case TYPE_ACTION_PICK:
			soundId = containerActionPick.getSoundId();
			break;
		case TYPE_ACTION_FOLLOW:
			soundId = containerActionFollow.getSoundId();
			break;
		case TYPE_ACTION_FAVORITE:
			soundId = containerActionFavorite.getSoundId();
			break;
		case TYPE_LIST_REFRESH:
			soundId = containerListRefresh.getSoundId();
			break;
		case TYPE_CAMERA_BUTTON:
			soundId = containerCameraButton.getSoundId();
			break;
		case TYPE_PUSH_NOTIFICATION:
			soundId = containerPushNotification.getSoundId();
			break;
		default:
			break;
		}
		return soundId;
	}
	
	/**
	 * Returns the container's current file name, or "" if no case matches.
	 */
	public CharSequence getSoundFile(TYPE type) {
		CharSequence soundFile = "";
		switch (type) {
		case TYPE_ACTION_PICK:
			soundFile = containerActionPick.getSoundFile();
			break;
		case TYPE_ACTION_FOLLOW:
			soundFile = containerActionFollow.getSoundFile();
			break;
		case TYPE_ACTION_FAVORITE:
			soundFile = containerActionFavorite.getSoundFile();
			break;
		case TYPE_LIST_REFRESH:
			soundFile = containerListRefresh.getSoundFile();
			break;
		case TYPE_CAMERA_BUTTON:
			soundFile = containerCameraButton.getSoundFile();
			break;
		case TYPE_PUSH_NOTIFICATION:
			soundFile = containerPushNotification.getSoundFile();
			break;
		default:
			break;
		}
		return soundFile;
	}
	
	/**
	 * Only the three action types ask their container for the B file. List refresh, camera button
	 * and push notification return the same value as getSoundFile.
	 */
	public CharSequence getSoundFileB(TYPE type) {
		CharSequence soundFile = "";
		switch (type) {
		case TYPE_ACTION_PICK:
			soundFile = containerActionPick.getSoundFileB();
			break;
		case TYPE_ACTION_FOLLOW:
			soundFile = containerActionFollow.getSoundFileB();
			break;
		case TYPE_ACTION_FAVORITE:
			soundFile = containerActionFavorite.getSoundFileB();
			break;
		case TYPE_LIST_REFRESH:
			soundFile = containerListRefresh.getSoundFile();
			break;
		case TYPE_CAMERA_BUTTON:
			soundFile = containerCameraButton.getSoundFile();
			break;
		case TYPE_PUSH_NOTIFICATION:
			soundFile = containerPushNotification.getSoundFile();
			break;
		default:
			break;
		}
		return soundFile;
	}
	

	public CharSequence getSoundName(TYPE type) {
		CharSequence soundFile = "";
		switch (type) {
		case TYPE_ACTION_PICK:
			soundFile = containerActionPick.getSoundName();
			break;
		case TYPE_ACTION_FOLLOW:
			soundFile = containerActionFollow.getSoundName();
			break;
		case TYPE_ACTION_FAVORITE:
			soundFile = containerActionFavorite.getSoundName();
			break;
		case TYPE_LIST_REFRESH:
			soundFile = containerListRefresh.getSoundName();
			break;
		case TYPE_CAMERA_BUTTON:
			soundFile = containerCameraButton.getSoundName();
			break;
		case TYPE_PUSH_NOTIFICATION:
			soundFile = containerPushNotification.getSoundName();
			break;
		default:
			break;
		}
		return soundFile;
	}
	
	/**
	 * A name that StringUtils.isEmpty reports as empty does nothing. Otherwise the name becomes a
	 * raw-resource Uri, the volume is adjusted, the sound is played and a restore is scheduled.
	 */
	public void play(String soundName) {
		if (true != StringUtils.isEmpty(soundName)) {

			final AudioManager audioManager =
				(AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

			Uri uri = convertUri(soundName);
			if( uri != null ) {
				AsyncPlayer asyncPlayer = new AsyncPlayer(TAG);
				int lastSystemVolume;
				// If an earlier restore is still pending, the system stream is already set to the
				// raised notification level, so reading it now would save the wrong value.
				// Example: system 3, notification 7. The first play saves 3 and sets 7. A second
				// play 1 s later reuses the saved 3, not the current 7, so the final restore
				// returns the stream to 3.
				if (lastEndOfMaxPlayTimeRunnable != null && !lastEndOfMaxPlayTimeRunnable.finished ) {
					lastSystemVolume = lastEndOfMaxPlayTimeRunnable.lastSystemVolume;
				} else {
					lastSystemVolume = audioManager.getStreamVolume( AudioManager.STREAM_SYSTEM );
				}
				LOG.debug("play lastSystemVolume " + lastSystemVolume);
				// Copies the notification volume onto the system stream so that playback on
				// STREAM_SYSTEM sounds as loud as a notification.
				int notificationVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
				// 오리지널 알림 음량으로 조정 
				audioManager.setStreamVolume( AudioManager.STREAM_SYSTEM, notificationVolume, 0 );
				// AsyncPlayer plays on its own thread, so this call returns at once. The false
				// argument means the sound does not loop.
				asyncPlayer.play(context, uri, false, AudioManager.STREAM_SYSTEM);

				// 지정된 시간 이후 오리지널 볼륨으로 복원
				soundHandler.removeCallbacks(lastEndOfMaxPlayTimeRunnable);
				// The old restore was just removed from the handler, so only the runnable created
				// here is pending. It carries the volume that will be put back.
				lastEndOfMaxPlayTimeRunnable = new EndOfMaxPlayTimeRunnable(lastSystemVolume, asyncPlayer);
				soundHandler.postDelayed( lastEndOfMaxPlayTimeRunnable, MAX_PLAY_TIME );
			}
		}
	}
	
	/**
	 * Plays nothing when the id is 0. With -1 a random entry is chosen, and soundName stays null
	 * if getRandomSoundData finds none. Any other id plays the container's current file.
	 */
	public void play(TYPE type) {
		if( 0 != this.getSoundId(type) ){
			String soundName = null;
			if ( -1 == getSoundId(type) ) {
				SoundData sd = getRandomSoundData(type);
				if( sd != null ) {
					soundName = sd.soundFile;
				}
			} else {
				soundName = (String) this.getSoundFile(type);
			}
			play(soundName);
		}
	}
	
	/**
	 * Works like play(TYPE), but enter chooses between soundFile and soundFileB, for both the
	 * random case and the fixed case.
	 */
	public void play(TYPE type, boolean enter) {
		if( 0 != this.getSoundId(type) ){
			String soundName = null;
			if ( -1 == getSoundId(type) ) {
				SoundData sd = getRandomSoundData(type);
				if( sd != null ) {
					if(enter)
						soundName = sd.soundFile;
					else
						soundName = sd.soundFileB;
				}
			} else {
				if(enter)
					soundName = (String) this.getSoundFile(type);
				else
					soundName = (String) this.getSoundFileB(type);
			}
			play(soundName);
		}
	}
	
	/**
	 * Plays the fixed refresh resource for each phase, regardless of any container setting.
	 */
	public void play(REFRESH refresh) {
		switch (refresh) {
		case REFRESH_PULL:
			play(SOUND_FILE_REFRESH_PULL);
			break;
		case REFRESH_RELEASE:
			play(SOUND_FILE_REFRESH_RELEASE);
			break;
		case REFRESH_LOADING_END:
			play(SOUND_FILE_REFRESH_LOADING_END);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Plays the entry for an explicit id and ignores the type's saved selection. SoundUtility's
	 * dialog uses this to preview a row before it is saved.
	 */
	public void play(TYPE type, int soundID){
		String soundName = null;
		
		
		switch (type) {
		case TYPE_ACTION_PICK:
			soundName = containerActionPick.getSoundFile(soundID);
			break;
		case TYPE_ACTION_FOLLOW:
			soundName = containerActionFollow.getSoundFile(soundID);
			break;
		case TYPE_ACTION_FAVORITE:
			soundName = containerActionFavorite.getSoundFile(soundID);
			break;
		case TYPE_LIST_REFRESH:
			soundName = containerListRefresh.getSoundFile(soundID);
			break;
		case TYPE_CAMERA_BUTTON:
			soundName = containerCameraButton.getSoundFile(soundID);
			break;
		case TYPE_PUSH_NOTIFICATION:
			soundName = containerPushNotification.getSoundFile(soundID);
			break;
		default:
			break;
		}
		
		play(soundName);
	}
	
	/**
	 * Any id other than 0 counts as enabled, including -1 (random).
	 */
	public boolean isSoundEnable(TYPE type) {
		boolean isEnable = false;
		int soundId = 0;
		switch (type) {
		case TYPE_ACTION_PICK:
			soundId = containerActionPick.getSoundId();
			break;
		case TYPE_ACTION_FOLLOW:
			soundId = containerActionFollow.getSoundId();
			break;
		case TYPE_ACTION_FAVORITE:
			soundId = containerActionFavorite.getSoundId();
			break;
		case TYPE_LIST_REFRESH:
			soundId = containerListRefresh.getSoundId();
			break;
		case TYPE_CAMERA_BUTTON:
			soundId = containerCameraButton.getSoundId();
			break;
		case TYPE_PUSH_NOTIFICATION:
			soundId = containerPushNotification.getSoundId();
			break;
		default:
			break;
		}
		
		if (soundId != 0) {
			isEnable = true;
		}
		return isEnable;
		
	}
	
	/**
	 * Returns null unless the container has a -1 entry and holds more entries than the reserved 0
	 * and -1 ones. Otherwise it returns a random non-reserved entry.
	 */
	private SoundData getRandomSoundData(TYPE type) {
		SoundData randomSoundData = null;
		SoundContainer container = null;
		switch (type) {
		case TYPE_ACTION_PICK:
			container = containerActionPick;
			break;
		case TYPE_ACTION_FOLLOW:
			container = containerActionFollow;
			break;
		case TYPE_ACTION_FAVORITE:
			container = containerActionFavorite;
			break;
		case TYPE_LIST_REFRESH:
			container = containerListRefresh;
			break;
		case TYPE_CAMERA_BUTTON:
			container = containerCameraButton;
			break;
		case TYPE_PUSH_NOTIFICATION:
			container = containerPushNotification;
			break;
		default:
			return randomSoundData;	
		}
		
		if( !container.hasSoundId(-1) ) return randomSoundData;
		// With one entry or none there is nothing to choose from.
		if( 1 >= container.getSoundDataSize() ) return randomSoundData;
		
		// 기본, 랜덤 사운드 번호를 가져온다. 
		int NO_ITEM_COUNT = 0;
		SoundData[] soundDatas = container.getSoundDataList();
		// Counts the reserved ids that are present. The index below skips the first NO_ITEM_COUNT
		// slots, so this relies on the reserved entries sitting at the start of the list.
		if(true == container.hasSoundId(0)) NO_ITEM_COUNT++;
		if(true == container.hasSoundId(-1)) NO_ITEM_COUNT++;
		if( container.getSoundDataSize() <= NO_ITEM_COUNT ) return randomSoundData;
		
		// The seed mixes wall-clock time with time since boot.
		Random r = new Random(System.currentTimeMillis()+SystemClock.elapsedRealtime());
		int p = r.nextInt();
		// Example: 5 entries with both 0 and -1 present gives NO_ITEM_COUNT 2 and p = |r| % 3 + 2,
		// so the index falls in 2..4.
		p = Math.abs(p) % (container.getSoundDataSize() - NO_ITEM_COUNT) + NO_ITEM_COUNT;
		
		randomSoundData = soundDatas[p];
		
		return randomSoundData;
	}

	private Uri convertUri( String rawResFile ) {
		return (rawResFile != null && !"".equals(rawResFile))
				? Uri.parse(String.format(Locale.US,"android.resource://%s/raw/%s", context.getPackageName(), rawResFile))
				: null;
	}
	
	
	/**
	 * Asks the type's container to load its saved state through loadState. A TYPE without a case
	 * returns without doing anything.
	 */
	public void loadInstance(TYPE type) {
		SoundContainer container = null;
		switch (type) {
		case TYPE_ACTION_PICK:
			container = containerActionPick;
			break;
		case TYPE_ACTION_FOLLOW:
			container = containerActionFollow;
			break;
		case TYPE_ACTION_FAVORITE:
			container = containerActionFavorite;
			break;
		case TYPE_LIST_REFRESH:
			container = containerListRefresh;
			break;
		case TYPE_CAMERA_BUTTON:
			container = containerCameraButton;
			break;
		case TYPE_PUSH_NOTIFICATION:
			container = containerPushNotification;
			break;
		default:
			return;
		}
		
		if (container != null) {
			container.loadState();
		}
	}
	

	/**
	 * Holds the system volume saved before a play, plus that play's player. run puts the volume
	 * back and sets finished, which tells the next play to read the current volume again instead
	 * of reusing this one. finished is volatile so that a write on the handler thread is visible
	 * to other threads.
	 */
	private static class EndOfMaxPlayTimeRunnable implements Runnable {
		public int lastSystemVolume;
		private AsyncPlayer lastAsyncPlayer = null;
		public volatile boolean finished = false;

		public EndOfMaxPlayTimeRunnable(int lastSystemVolume, AsyncPlayer lastAsyncPlayer) {
			this.lastSystemVolume = lastSystemVolume;
			this.lastAsyncPlayer = lastAsyncPlayer;
		}

		@Override
		public void run() {
			SoundProvider.LOG.debug("VolumeRestoreRunnable lastSystemVolume " + lastSystemVolume);
			AudioManager audioManager =
					(AudioManager) SoundProvider.context.getSystemService(Context.AUDIO_SERVICE);
			audioManager.setStreamVolume( AudioManager.STREAM_SYSTEM, lastSystemVolume, 0 );
			if (lastAsyncPlayer != null) {
				lastAsyncPlayer = null;
			}
			finished = true;
		}
	}
}
