/*
 * Fronts BasicPreferenceImpl with a process-wide singleton that keeps each setting in a field,
 * loading it from impl on first read. Setters change the field at once and hand the disk write to
 * HandyExecutor, together with a SettingsChangedReceiver broadcast for most settings, so callers
 * read their own write before it reaches storage. refresh re-reads several settings through the
 * executor. setContext has to be called before the first instance() call, because the impl field
 * reads the static context when the singleton is built.
 */
package jp.quatenex.pick.android.camera.common.preference;

import android.content.Context;

import jp.quatenex.pick.android.camera.common.receiver.SettingsChangedReceiver;
import jp.quatenex.pick.android.common.helper.HandyExecutor;

public class BasicPreferenceAsyncImpl implements BasicPreference, Refreshable {
    static Context context;
    static BasicPreferenceAsyncImpl instance;

    /**
     * Built once per singleton with whatever context is set at that moment; a later setContext
     * does not reach it.
     */
    BasicPreferenceImpl impl = new BasicPreferenceImpl(context);

    BasicPreferenceAsyncImpl() {
    }
    
    static public BasicPreferenceAsyncImpl instance() {
        if (instance == null) {
            instance = new BasicPreferenceAsyncImpl();
        }

        return instance;
    }

    static public void setContext(Context context) {
        BasicPreferenceAsyncImpl.context = context;
    }

    /**
     * Null means not yet loaded; the same pattern holds for the other Boolean cache fields below.
     */
    Boolean showRecentPhoto;

    @Override
    public boolean getShowRecentPhoto() {
        // The first call reads storage synchronously on the calling thread; e.g. an unset key
        // yields true from impl.
        if (showRecentPhoto == null) {
            showRecentPhoto = impl.getShowRecentPhoto();
        }

        return showRecentPhoto;
    }

    @Override
    public void setShowRecentPhoto(final boolean show) {
        // The runnable captures show, so the stored value is the one passed here even if another
        // set call changes the field before the write runs.
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                impl.setShowRecentPhoto(show);
                sendBroadcast();
            }
        });

        // Set right after queuing, so a getter on this thread returns the new value without
        // waiting for the write.
        this.showRecentPhoto = show;
    }

    Boolean pushNotification;
    
    @Override
    public boolean getPushNotification() {
        if (pushNotification == null) {
            pushNotification = impl.getPushNotification();
        }

        return pushNotification;
    }

    @Override
    public void setPushNotification(final boolean enabled) {
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                impl.setPushNotification(enabled);
                sendBroadcast();
            }
        });

        this.pushNotification = enabled;
    }
    
    Boolean soundEffect;
    
    @Override
    public boolean getSoundEffect() {
        if (soundEffect == null) {
            soundEffect = impl.getSoundEffect();
        }

        return soundEffect;
    }

    @Override
    public void setSoundEffect(final boolean enabled) {
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                impl.setSoundEffect(enabled);
                sendBroadcast();
            }
        });

        this.soundEffect = enabled;
    }
    
    /**
     * volatile, unlike the other cache fields, so a value assigned inside refresh's runnable is
     * seen by getLocale on other threads.
     */
    volatile LocaleType locale;

    @Override
    public LocaleType getLocale() {
        if (locale == null) {
            locale = impl.getLocale();
        }

        return locale;
    }

    @Override
    public LocaleType getDefaultLocale() {
        return impl.getDefaultLocale();
    }

    /**
     * Reloads locale, showRecentPhoto, useLineGallery, pushNotification and initialStampBtnEnabled
     * from storage; soundEffect, useHomeFlag and the version code keep their cached values.
     */
    @Override
    public void refresh() {
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                locale = impl.getLocale();
                showRecentPhoto = impl.getShowRecentPhoto();
                useLineGallery = impl.getUseLineGallery();
                pushNotification = impl.getPushNotification();
                initialStampBtnEnabled = impl.getInitialStampBtnEnabled();
            }
        });
    }

    @Override
    public void setLocale(final LocaleType locale) {
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                impl.setLocale(locale);
                sendBroadcast();
            }
        });

        this.locale = locale;
    }
    
    /**
     * Tells listeners that the basic settings changed, using the context given to setContext.
     */
    @Override
    public void sendBroadcast() {
        SettingsChangedReceiver.sendBroadcast(context, SettingsChangedReceiver.SettingsType.BASIC_PREFERENCE);
    }

    /**
     * 0 stands for not loaded, so a stored value of 0 is read from storage again on every
     * getLatestVersionCode call.
     */
    int lastestVersionCode;
    
    @Override
    public int getLatestVersionCode() {
        if (lastestVersionCode == 0) {
            lastestVersionCode = impl.getLatestVersionCode();
        }

        return lastestVersionCode;
    }

    /**
     * Persists without sending a broadcast.
     */
    @Override
    public void setLatestVersionCode(final int versionCode) {
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                impl.setLatestVersionCode(versionCode);
            }
        });

        lastestVersionCode = versionCode;
    }

    Boolean useLineGallery;
    
    @Override
    public boolean getUseLineGallery() {
        if (useLineGallery == null) {
            useLineGallery = impl.getUseLineGallery();
        }

        return useLineGallery;
    }

    @Override
    public void setUseLineGallery(final boolean enabled) {
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                impl.setUseLineGallery(enabled);
                sendBroadcast();
            }
        });

        this.useLineGallery = enabled;
    }

    Boolean initialStampBtnEnabled;

    @Override
    public boolean getInitialStampBtnEnabled() {
        if (initialStampBtnEnabled == null) {
            initialStampBtnEnabled = impl.getInitialStampBtnEnabled();
        }

        return initialStampBtnEnabled;
    }

    @Override
    public void setInitialStampBtnEnabled(final boolean enabled) {
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                impl.setInitialStampBtnEnabled(enabled);
                sendBroadcast();
            }
        });

        this.initialStampBtnEnabled = enabled;
    }

    Boolean useHomeFlag;

    @Override
    public boolean getUseHomeFlag() {
        if (useHomeFlag == null) {
            useHomeFlag = impl.getUseHomeFlag();
        }

        return useHomeFlag;
    }

    /**
     * Like setLatestVersionCode, persists without sending a settings-changed broadcast.
     */
    @Override
    public void setUseHomeFlag(final boolean enabled) {
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                impl.setUseHomeFlag(enabled);
            }
        });

        this.useHomeFlag = enabled;
    }
}
