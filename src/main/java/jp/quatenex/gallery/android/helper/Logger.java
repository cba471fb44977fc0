/*
 * Gates log output by a shared static threshold, forwarding a message to the LogObject only when
 * its java.util.logging level is at or above that threshold.
 */
package jp.quatenex.gallery.android.helper;

import java.util.logging.Level;

import jp.quatenex.android.commons.lang.LogObject;

public abstract class Logger {
    private static final String LOG_TAG = "NaverGallery"; 
    
    public static final LogObject LOG = new LogObject(LOG_TAG);
    
    /**
     * The default of WARNING (900) keeps debug (FINE, 500) and info (INFO, 800) off until setLevel
     * lowers it.
     */
    static Level level = Level.WARNING;
    
    public static boolean canDebug() {
        return isLoggable(Level.FINE);
    }
    
    public static boolean canInfo() {
        return isLoggable(Level.INFO);
    }
    
    public static void setLevel(Level level) {
        Logger.level = level;
    }
    
    public static void debug(Object message) {
        if (isLoggable(Level.FINE))
        	LOG.debug(message);
    }
    
    /**
     * Compares numeric level values. With level set to INFO (800), isLoggable(FINE) checks 500 >=
     * 800 and returns false, while SEVERE checks 1000 >= 800 and returns true.
     */
    public static boolean isLoggable(Level lev) {
        return lev.intValue() >= level.intValue();
    }    
    
    public static void info(Object message) {
        if (isLoggable(Level.INFO))
        	LOG.info(message);
    }
    
    public static void warn(Object message) {
        if (isLoggable(Level.WARNING))
        	LOG.warn(message);
    }    
    
    public static void error(Object message) {
        if (isLoggable(Level.SEVERE))
        	LOG.error(message);
    } 
    
    public static void warn(Object message, Throwable t) {
        if (isLoggable(Level.WARNING))
            LOG.warn(message, t);
    }    
    
    public static void error(Object message, Throwable t) {
        if (isLoggable(Level.SEVERE))
            LOG.error(message, t);
    }  
}
