/*
 * Plays short raw sound effects, but only while the sound-effect preference is on. checkPlaySound
 * either plays at once or posts a delayed empty message, whose handler plays the remembered
 * soundType. Each playback creates its own MediaPlayer, which resets and releases itself on
 * completion.
 */
package jp.quatenex.pick.android.camera.deco.beauty;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.camera.common.preference.BasicPreferenceAsyncImpl;
import jp.quatenex.pick.camera.R;

/**
 *  Beauty Sound 관련 내용 구현
 */
public class BeautySoundCountroller {

	private Context owner;
	private static final LogObject LOG = new LogObject("njapp");
	private MediaPlayer mediaPlayer;
    SoundType soundType;

	public BeautySoundCountroller(Context owner) {
		this.owner = owner;
	}

	/**
	 * Sound 지연 재생을 위한 Handler
	 */
	Handler playHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			playSound(soundType);
		}
	};

	public void checkPlaySound(SoundType type, int delayed) {
		if (BasicPreferenceAsyncImpl.instance().getSoundEffect()) {
			if (type != null && type != SoundType.NONE) {
				LOG.debug("playSound:" + type);
				// A delayed message plays whatever this field holds when it fires, so the most
				// recently set type is the one heard.
				soundType = type;
				// For example, a delay of 0 plays now, while 300 plays about 300 ms later on the
				// handler's thread.
				if (delayed == 0) {
					
					// 0 이면 지연 없이 바로 Sound 재생
					playSound(type);
				}
				else {
					
					// 0 이 아니면 해당 밀리초 이후에 Sound 재생
					playHandler.sendEmptyMessageDelayed(0, delayed);
				}
			}
			else {
				
				// Sound 재생할 내용 없음.
				soundType = null;
			}
		}
	}

	/**
	 * Sound Effect 재생
	 */
	private void playSound(SoundType type) {
		try {
            // MediaPlayer.create returns null when it cannot prepare the resource; nothing plays
            // then, and any thrown exception is only logged.
            mediaPlayer = MediaPlayer.create(owner, type.rawId);
            if (mediaPlayer != null) {
                mediaPlayer.start();
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.reset();
                        mp.release();
                    }
                });
            }
		}
		catch (Exception e) {
			LOG.warn(e);
        }
	}

	/**
	 * Sound Effect 의 종류
	 *
	 */
	enum SoundType {
		/**
		 * NONE carries no sound resource, and checkPlaySound filters it out before playSound is
		 * reached.
		 */
		NONE(0),
		BEAUTY_INTRO(R.raw.beauty_intro),
		FACE_FAIL(R.raw.beauty_face_fail),
		SAVE_PHOTO(R.raw.beauty_save_photo);

		int rawId;

		SoundType(int rawId) {
			this.rawId = rawId;
		}
	}
}
