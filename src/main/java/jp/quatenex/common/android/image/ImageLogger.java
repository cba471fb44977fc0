/*
 * Static log gate for the image package, with a single shared level; each method forwards to
 * LogObject only when the requested level is at or above the configured one.
 */
package jp.quatenex.common.android.image;

import java.util.logging.Level;

import jp.quatenex.android.commons.lang.LogObject;

public abstract class ImageLogger {
    private static final String LOG_TAG = "ImageDownloader";
    public static final LogObject LOG = new LogObject(LOG_TAG);
    
    /**
     * Level.OFF has the highest intValue, so nothing passes until setLevel() is called.
     */
    static Level level = Level.OFF;
    
    public static boolean canDebug() {
    	return isLoggable(Level.FINE);
    }

    public static boolean canInfo() {
    	return isLoggable(Level.INFO);
    }

    public static void setLevel(Level level) {
    	ImageLogger.level = level;
    }
    
    public static void debug(Object message) {
    	if (isLoggable(Level.FINE)) {
    		LOG.debug(message);
    	}
    }

    public static boolean isLoggable(Level lev) {
        // Example: with level INFO (800), FINE (500) fails while WARNING (900) and SEVERE (1000)
        // pass.
        return lev.intValue() >= level.intValue();
    }

    public static void info(Object message) {
    	if (isLoggable(Level.INFO)) {
    		LOG.info(message);
    	}
    }

    public static void warn(Object message) {
    	if (isLoggable(Level.WARNING)) {
    		LOG.warn(message);
    	}
    }

    public static void error(Object message) {
    	if (isLoggable(Level.SEVERE)) {
    		LOG.error(message);
    	}
    }

    public static void warn(Object message, Throwable t) {
    	if (isLoggable(Level.WARNING)) {
    		LOG.warn(message, t);
    	}
    }

    public static void error(Object message, Throwable t) {
    	if (isLoggable(Level.SEVERE)) {
    		LOG.error(message, t);
    	}
    }

}
