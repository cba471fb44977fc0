/*
 * Keeps downloaded images as compressed files in one directory, each named from a hash of its URL,
 * and tracks those hashes in an in-memory set whose iteration order puts the least recently used
 * entry first. Adding or touching an entry moves its hash to the end, and once the set grows past
 * maxCacheSize the oldest hashes and their files are deleted. Every cache access restarts a
 * delayed sync on an Android Handler. When that sync fires it serializes the set to a persistent
 * file on a background thread and may start a thread that deletes files the set no longer
 * references. The set is read back lazily from that file on the first lookup, and files left in an
 * older ".png" naming are renamed into place when found.
 */
package jp.quatenex.common.android.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * File based image cache.<br>
 * <br>
 * File based caching is slower than bitmap based caching, however, it requires little memory.<br>
 * Downloaded images are saved locally and do not use java heap memory,<br>
 * so a lot of cached images can be kept without raising memory problems.<br>
 */
public class ImageFileCacherImpl implements ImageFileCacher {
    
    /**
     * Delay in milliseconds before the sync runs. Each resetSyncTimer call pushes it back, so
     * saving happens 10 s after the most recent cache activity.
     */
    public  static final int DEFAULT_DELAY_SYNC = 10000;
    static final int DEFAULT_COMPRESS_RATE = 90;
    /**
     * Counted in entries, not bytes, because it is compared against cachedFileSet.size().
     */
    static final int DEFAULT_MAX_CACHE_SIZE = 500; 
    /**
     * Upper bound handed to cleanUpGarbageFiles by CleanUpTask.
     */
    static final int DEFAULT_MAX_CLEAN_UP_FILE = 100; 
    static final int INITIAL_HASH_SET_CAPACITY = 256;
    /**
     * Holds the Java-serialized set of URL hashes that save writes and load reads.
     */
    static final String PERSISTENT_FILE_NAME = "imagedownloader_int.set";
    static final String NO_MEDIA = ".nomedia";
    static final String PERSISTENT_TMP_FILE_NAME = PERSISTENT_FILE_NAME + ".tmp";
    static final String NO_NEED_TO_MIGRATE = ".no_need_to_migrate";
    static final String OLD_FILE_EXTENTION = ".png";
    /**
     * These names are never deleted by the garbage clean-up and are matched case-insensitively.
     * clearCacheDir spares only NO_MEDIA.
     */
    static String[] systemFileNames = {
            PERSISTENT_FILE_NAME,
            PERSISTENT_TMP_FILE_NAME,
            NO_MEDIA,
            NO_NEED_TO_MIGRATE,
    };
    
    /**
     * Stays null until the first getCacheDir or setCacheDir call resolves it;
     * initCacheDirIfNotInited uses null to mean "not resolved yet".
     */
    private String cacheDir;

    /**
     * Must stay above zero because getStatus divides by it.
     */
    private long maxCacheSize = DEFAULT_MAX_CACHE_SIZE;
    
    /**
     * Lowering the limit evicts nothing by itself; removeEldestEntry applies it on the next
     * addCachedFileSet.
     */
    public void setMaxCacheSize(long maxCacheSize) {
        this.maxCacheSize = maxCacheSize;
    }

    /**
     * subclass can override this.cacheDir on "setCacheDir" method.
     */
    @Override
    public String getCacheDir() {
        // Resolves the directory on first use, so the two *Intelligently setters only take effect
        // if they are called before this.
        initCacheDirIfNotInited();
        return cacheDir;
    }

    /**
     * Describes where the directory should be resolved. It is read again by cleanUpOnInternal,
     * which uses the location type recorded during resolution.
     */
    CacheDirInfo cacheDirInfo = new CacheDirInfo();
    
    public void setCacheDirIntelligently(String cacheDirName) {
        this.cacheDirInfo.topDir = cacheDirName;
        this.cacheDirInfo.dirType = PlatformUtils.DirType.CACHE;
    }
    
    public void setFilesDirIntelligently(String filesDirName) {
        this.cacheDirInfo.topDir = filesDirName;
        this.cacheDirInfo.dirType = PlatformUtils.DirType.FILES;
    }
        
    /**
     * Double-checked under this object's lock so the directory is resolved and created only once.
     * For example, topDir "images" with a cache dir of "/x/cache" gives "/x/cache/images". Only
     * the CACHE branch records the location type.
     */
    private void initCacheDirIfNotInited() {
        if(cacheDir == null) {
            synchronized (this) {
                if(cacheDir == null) {
                    if(PlatformUtils.DirType.CACHE.equals(cacheDirInfo.dirType)) {
                        PlatformUtils.DirInfo dirInfo = PlatformUtils.getCacheDirInfoIntelligently();
                        cacheDirInfo.dirLocationType = dirInfo.locationType;
                        setCacheDir(String.format("%s/%s", dirInfo.dir.getAbsolutePath(), cacheDirInfo.topDir));
                    } else {
                        setCacheDir(String.format("%s/%s", PlatformUtils.getFilesDirIntelligently().getAbsolutePath(), cacheDirInfo.topDir));
                    }
                }
            }
        }
    }
    
    static class CacheDirInfo {
        public String topDir;
        public PlatformUtils.DirType dirType = PlatformUtils.DirType.CACHE;
        public PlatformUtils.DirLocationType dirLocationType = PlatformUtils.DirLocationType.EXTERNAL;

        /**
         * Builds the path the same topDir would have in internal storage. cleanUpOnInternal sweeps
         * it when the active directory is external.
         */
        public String getInternalCacheDir() {
            return String.format("%s/%s", PlatformUtils.getInternalDirByDirType(dirType).getAbsolutePath(), topDir);
        }
    }
    
    /**
     * Returns false only when a marker file cannot be created. The directory itself is still
     * recorded, and creating it is still attempted.
     */
    protected boolean setCacheDir(String cacheDir) {
        this.cacheDir = cacheDir;

        File root = new File(cacheDir);
        
        // A directory created here cannot hold old ".png" files, so migration is switched off. An
        // existing directory with the marker file was already migrated.
        if (!root.exists() || !root.isDirectory()) {
            setNeedToMigrateFlag(false);
            root.mkdirs();
        } else {
            File noMigration = new File(root, NO_NEED_TO_MIGRATE);
            if (noMigration.exists()) {
                setNeedToMigrateFlag(false);
            }
        }
        
        // createNewFile returns false without throwing when the file already exists, so repeated
        // calls are harmless. ".nomedia" is the Android convention that keeps the media scanner
        // out of this directory.
        try {
            File nomedia = new File(root, NO_MEDIA);
            nomedia.createNewFile();
            
            File noneedmigration = new File(root, NO_NEED_TO_MIGRATE);
            noneedmigration.createNewFile();
        } catch (IOException e) {
            ImageLogger.warn("fail to create file", e);
            return false;
        }
        
        if (ImageLogger.canInfo()) {
            ImageLogger.info("setCacheDir : " + cacheDir);
        }
        
        return true;
    }
    

    @Override
    public String getFilePathFromUrl(String url) {
        // URL, then hash, then "<cacheDir>/cached<hash>". Two URLs with the same hash therefore
        // share one file and one set entry.
        return getFilePathFromUrlHash(getHashCodeFromUrl(url));
    }
    
    private String getFilePathFromUrlHash(int urlHashCode) {
        return getCacheDir() + "/" + getFileNameFromUrlHash(urlHashCode);
    }
    
    /**
     * When set, replaces the default hash for every key. It should be set before any entry is
     * stored, because stored files and persisted hashes are found only through the same hash.
     */
    private UrlHashReplaceable replaceable;
    
    public void setUrlHashReplacable(UrlHashReplaceable replaceable) {
        this.replaceable = replaceable;
    }
    
    int getHashCodeFromUrl(String url) {
        if (replaceable != null) {
            return replaceable.onHashCodeRequested(url);
        } else {
            return CacheKeyHelper.getCacheKeyFromUrl(url);
        }
    }
    
    /**
     * File name consists of the url hash given by {@link #getHashCodeFromUrl(String)}.  
     * If url does not change, this method must returns same file name always with same url.<br>
     * That is, file name conversion must be same always.
     * @param urlHashCode
     * @return file name for cached file
     */
    String getFileNameFromUrlHash(int urlHashCode) {
        // For example, hash -42 gives "cached-42". The plain "cached" prefix never ends in ".tmp"
        // or ".png", so leftover temp files and unmigrated files do not match a live entry.
        return "cached" + urlHashCode;
    }

    String getPersistentFilePath() {
        return getCacheDir() + "/" +  PERSISTENT_FILE_NAME;
    }

    String getPersistentTempFilePath() {
        return getCacheDir() + "/" +  PERSISTENT_TMP_FILE_NAME;
    }
    
    
    /**
     * Optional. When present, buildSafeBitmap passes it any OutOfMemoryError raised while
     * decoding.
     */
    OutOfMemoryHandler memoryHandler = null;
    
    public void setOutOfMemoryHandler(OutOfMemoryHandler handler) {
        memoryHandler = handler;
    }
    
    
    /**
     * Does nothing until load has run, so a set that has not yet been read from disk cannot
     * overwrite the persisted file.
     */
    public void save() {
        if (!loaded) {
            return;
        }
        
        StopWatch stopWatch = new StopWatch();

        debugStatus();
        
        Set<Integer> set = new HashSet<Integer>();
        
        // Copying iterates the synchronized set, so its lock must be held. The copy lets the slow
        // file write run without blocking cache users.
        synchronized (cachedFileSet) {
            try {
                set.addAll(cachedFileSet);
            } catch (Exception e) {
                ImageLogger.warn(e);
                return;
            }
        }
        
        // Writes to a temp file and renames it only after every step succeeded, so a failed or
        // interrupted write leaves the previous persistent file intact.
        File tmpFile = new File(getPersistentTempFilePath());

        ObjectOutputStream out = null;
        FileOutputStream fout = null; 
        boolean isErrorOccured = false;
        
        try {
            fout = new FileOutputStream(tmpFile.getAbsolutePath());
            out = new ObjectOutputStream(fout);
            out.writeObject(set);
        } catch (Exception e) {
            isErrorOccured = true;
            ImageLogger.warn(e);
        } finally {
            if (out != null) {
                try {
                    out.flush();
                } catch (IOException e) {
                    isErrorOccured = true;
                    ImageLogger.warn(e);
                }
            }
            
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException e) {
                    isErrorOccured = true;
                    ImageLogger.warn(e);
                }
            }
            if (!isErrorOccured) {
                File setFile = new File(getPersistentFilePath());
                tmpFile.renameTo(setFile);
            }
        }
        
        if (ImageLogger.canInfo()) {
            ImageLogger.info(String.format("[%d ms], === ImageFileCacherImpl.save (%d) ===", stopWatch.stop().getElapsedTimeMillis(), set.size()));
        }
    }
    
    
    /**
     * Volatile so the unlocked first check in doLazyLoading sees a load finished by another
     * thread.
     */
    volatile boolean loaded = false;
    
    /**
     * load runs at most once per instance, with the flag set only after it returns.
     */
    void doLazyLoading() {
        if (!loaded) {
            synchronized (this) {
                if (!loaded) {
                    load();
                    loaded = true;
                }
            }
        }
    }

    /**
     * 永続的なキャッシュを読み込むメソッド
     */
    @SuppressWarnings("unchecked")
    protected void load() {
        // Without a persistent file the set is left as it is. A read or cast failure empties the
        // set, and the image files then remain unreferenced until the garbage clean-up deletes
        // them.
        StopWatch stopWatch = new StopWatch();
        
        File setFile = new File(getPersistentFilePath());
        if (!setFile.exists()) {
            if (ImageLogger.canDebug()) {
                ImageLogger.debug("=== ImageFileCacherImpl.load end (no persistent file not found)===");
                debugStatus();
            }
            return;
        }
        
        ObjectInputStream in = null;
        FileInputStream fin = null;

        try {
            fin = new FileInputStream(getPersistentFilePath());
            in = new ObjectInputStream(fin);
            // save writes a plain HashSet, so recency order is not persisted. After a reload,
            // eviction follows HashSet iteration order until entries are touched again.
            HashSet<Integer> set = (HashSet<Integer>) in.readObject();
            cachedFileSet.clear();
            cachedFileSet.addAll(set);
        } catch (Exception e) {
            ImageLogger.warn(e);
            cachedFileSet.clear();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    ImageLogger.warn(e);
                }
            }
            
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException e) {
                    ImageLogger.warn(e);
                }
            }
        }
        
        if (ImageLogger.canInfo()) {
            ImageLogger.info(String.format("[%d ms], === ImageFileCacherImpl.load ===",stopWatch.stop().getElapsedTimeMillis()));
            debugStatus();
        }
    }
    
    /**
     * Deletion limit used by CleanUpTask.
     */
    int maxCleanUpFile = DEFAULT_MAX_CLEAN_UP_FILE;
    
    public void setMaxCleanUpFile(int max) {
        this.maxCleanUpFile = max;
    }
    
    boolean isSystemFileName(String filename) {
        for (String systemFileName : systemFileNames) {
            if (systemFileName.equalsIgnoreCase(filename)) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Returns false to abort the whole clean-up on interruption or when the limit is passed.
     * System names return true without being deleted. Callers count every visited name, so
     * deletions can occur only at counts 0 through maxDelete: with 100, at most 101 files per
     * pass.
     */
    private boolean checkFile(String filename, File root, int current, int maxDelete) {
        if (!isSystemFileName(filename)) {
            if (Thread.currentThread().isInterrupted()) {
                ImageLogger.warn("cleanUpGarbageFiles isInterrupted");
                return false;
            }

            if (current > maxDelete) {
                ImageLogger.warn(String.format("cleanUpGarbageFiles(%s) exceed MAX_DELETE_FILE = %d", root.getAbsolutePath(), maxDelete));
                return false;
            }
            
            ImageLogger.warn("delete garbage file : " + filename);
            
            File garbageFile = new File(root, filename);
            garbageFile.delete();
        }
        
        return true;
    }
    
    /**
     * Returns true only when the pass finished. A false result keeps cleanUpCompleted false, so
     * the next sync starts another pass.
     */
    public boolean cleanUpGarbageFiles(int maxDelete) {
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();

        File root = new File(getCacheDir());

        // list returns null when the directory is missing or unreadable, which counts as nothing
        // to clean.
        String [] fileNames = root.list();
        if (fileNames == null) {
            return true;
        }

        // Starts from every name in the directory. Removing the names the set still references
        // leaves the garbage: evicted leftovers, orphaned ".tmp" files from saveBitmap, and ".png"
        // files not yet migrated.
        HashSet<String> aSet = new HashSet<String>(Arrays.asList(fileNames));

        if (!populateFileSetForCleanUp(aSet)) {
            return false;
        }
        
        int current = 0;
        for ( String filename : aSet ) {
            if (!checkFile(filename, root, current, maxDelete)) {
                return false;
            }
            current++;
        }
        
        // The running count carries into the internal sweep, so one limit covers both directories.
        if(!cleanUpOnInternal(maxDelete, current)) {
            return false;
        }
        
        if (ImageLogger.canInfo()) {
            ImageLogger.info(String.format("[%d ms], === cleanUpGarbageFiles(%s) ===", stopWatch.stop().getElapsedTimeMillis(), getCacheDir()));
        }
        
        return true;
    }

    /**
     * Runs only when the active directory is external. It then deletes every non-system file in
     * the internal counterpart, since no entry points there. Exceptions are logged and still count
     * as success.
     */
    private boolean cleanUpOnInternal(int maxDelete, int current) {
        if (PlatformUtils.DirLocationType.EXTERNAL.equals(cacheDirInfo.dirLocationType)) {
            try {
                File internalCache = new File(cacheDirInfo.getInternalCacheDir());
                String[] list = internalCache.list();
                if (list != null) {
                    ImageLogger.info("=== need to clear internal cache ===");
                    for (String filename : list) {
                        if (!checkFile(filename, internalCache, current, maxDelete)) {
                            return false;
                        }
                        current++;
                    }
                }
            } catch (Exception e) {
                ImageLogger.warn(e);
            }
        }
        return true;
    }

    /**
     * Holds the set's lock for the whole iteration and gives up with false if the thread is
     * interrupted.
     */
    private boolean populateFileSetForCleanUp(HashSet<String> aSet) {
        synchronized (cachedFileSet) {
            Iterator<Integer> urlIterator = cachedFileSet.iterator();
            while (urlIterator.hasNext()) {
                Integer urlKey = urlIterator.next();
                if (urlKey == null) {
                    ImageLogger.warn("urlIterator.next reutn null");
                    continue;
                }
                   
                String fileName = getFileNameFromUrlHash(urlKey.intValue());
                if (Thread.currentThread().isInterrupted()) {
                    ImageLogger.warn("cleanUpGarbageFiles.urlIterator  isInterrupted");
                    return false;
                }

                aSet.remove(fileName);
            }
        }
        return true;
    }
    
    void debugStatus() {
        if (ImageLogger.canDebug()) {
            ImageLogger.debug(this);
        }
    }
    
    /**
     * For example, 250 entries with a maximum of 500 reports 50 percent.
     */
    private String getStatus() {
        return String.format("file cacher status (disk-cache size : %d, allocated = %d, used : %d percent, cleanUpCompleted : %s) in %s",
                maxCacheSize, cachedFileSet.size(), cachedFileSet.size() * 100 / maxCacheSize, cleanUpCompleted.get(), cacheDir);
    }
    
    @Override
    public String toString() {
        return getStatus();
    }
    
    
    /**
     * LinkedHashSet iterates in insertion order, so the first element is always the eviction
     * candidate. The synchronized wrapper covers single calls, while iteration sites lock it
     * explicitly.
     */
    protected Set<Integer> cachedFileSet = Collections.synchronizedSet(new LinkedHashSet<Integer>(INITIAL_HASH_SET_CAPACITY, 0.75f)); 
    
    /**
     * Used by compress when writing files, with JPEG at 90 unless changed.
     */
    Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
    int compressRate = DEFAULT_COMPRESS_RATE;
    
    /**
     * compressFormat とcompressRateは、
     * デフォルト、Bitmap.CompressFormat.JPEGとDEFAULT_COMPRESS_RATE
     * @param compressFormat
     * @param compressRate
     */
    public void setBitmapCompressQuality(Bitmap.CompressFormat compressFormat, int compressRate) {
        this.compressFormat = compressFormat;
        this.compressRate = compressRate;
    }

    /**
     * The hash is registered only after the file is written, so a failed save never leaves an
     * entry pointing at nothing.
     */
    public void addBitmapToCache(String bitmapUrl, Bitmap aBitmap) {
        if(aBitmap == null) {
            return;
        }
        if(!checkCacheDir()) {
            return;
        }
        if(saveBitmap(getFilePathFromUrl(bitmapUrl), aBitmap)) {
            addCachedFileSet(bitmapUrl);
        }
    }

    /**
     * Subclasses can override this to change how pixels are encoded. The stream is closed by
     * saveBitmap.
     */
    protected void compress(Bitmap bitmap, FileOutputStream fileOutputStream) throws IOException {
        bitmap.compress(compressFormat, compressRate, fileOutputStream);
    }
    
    /**
     * Save the bitmap to local cache.<br>
     * The bitmap is written to a temporary file first and then renamed to filePath.
     * @return 保存に失敗したらfalse
     */
    
    public boolean saveBitmap(String filePath, Bitmap aBitmap) {
        // Encodes into "<path>.tmp" and renames it afterwards, so readers never open a partly
        // written image. On failure the temp file may remain until the garbage clean-up removes
        // it.
        StopWatch stopWatch = new StopWatch();
        File aFile = new File(filePath + ".tmp");

        FileOutputStream fileOutputStream = null; 

        try {
            fileOutputStream = new FileOutputStream(aFile);
            compress(aBitmap, fileOutputStream);
            fileOutputStream.flush();
        } catch (Exception e) {
            ImageLogger.warn("failed to save file cache", e);
            return false;
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    ImageLogger.warn(e);
                }
            }
        }
        
        File destFile = new File(filePath);
        
        aFile.renameTo(destFile);
        
        if (ImageLogger.canInfo()) {
            ImageLogger.info(String.format("[%d ms], ImageFileCacherImpl.saveBitmap(%s)", stopWatch.stop().getElapsedTimeMillis(), filePath));
        }        
        
        return true;
    }
    
    @Override
    public void reserveCachedFileMap(String url) {
        // Adds the hash without touching order, eviction or the sync timer. An existing hash keeps
        // its position.
        cachedFileSet.add(getHashCodeFromUrl(url));
    }
    
    /**
     * キャッシュ済みURLを保持し、キャッシュが何件に達したかをカウントする
     * キャッシュ登録とは、本メソッドの呼び出しのこと
     */
    @Override
    public void addCachedFileSet(String url) {
        if (ImageLogger.canDebug()) {
            ImageLogger.debug(String.format("addCachedFileMap (%s, %s)", url, getFilePathFromUrl(url)));
        }
        
        // The hash is computed once and reused for both the remove and the add below.
        int hashCode = getHashCodeFromUrl(url);
        
        // Restarting the timer also interrupts a running clean-up, so it cannot race with this
        // insertion.
        resetSyncTimer();
        
        /*
         * 注意：LinkedHashSetは同じキーを登録しても順序が変わらない
         * このため、removeしてからaddして末尾に移動させる
         */
        
        cachedFileSet.remove(hashCode);
        // Re-adding after removing puts the hash at the tail, making it the most recently used.
        cachedFileSet.add(hashCode);
        
        // Evicts here rather than on reservation, so only real insertions can push entries out.
        removeEldestEntry();
        debugStatus();
    }
    
    /**
     * The first size check avoids taking the lock in the common case. Eviction runs under the
     * set's lock, and files are deleted after the lock is released so disk I/O does not block
     * other threads. For example, size 502 with a maximum of 500 removes the two oldest hashes and
     * their files.
     */
    void removeEldestEntry() {
        if (cachedFileSet.size() > maxCacheSize) {
            ArrayList<Integer> eldestList = new ArrayList<Integer>();
            /*
             *  ループ中に他スレッドからセットが変更されないようsynchronizedする 
             */
            synchronized ( cachedFileSet ) {
                while (cachedFileSet.size() > maxCacheSize) {
                    int urlHash = cachedFileSet.iterator().next();
                    cachedFileSet.remove(urlHash);
                    eldestList.add(urlHash);
                }
            }
            
            for ( Integer eldest : eldestList ) {
                if (ImageLogger.canDebug()) {
                    ImageLogger.debug(String.format("ImageFileCacherImpl.removeEldestEntry (%s)", getFilePathFromUrlHash(eldest)));
                }

                // ファイル側を消す
                File deleteFile = new File(getFilePathFromUrlHash(eldest));
                deleteFile.delete();
            }
        }
    }
        
    /**
     * バックグラウンドで保存処理を開始する<br>
     * 
     */
    void startSaveThread() {
        // syncCommand runs on the Handler's looper thread, so the serialization is moved to a
        // fresh thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                save();
            }
        }).start();
    }

    /**
     * Lets callers supply their own URL-to-hash mapping.
     */
    public interface UrlHashReplaceable {
        int onHashCodeRequested(String url);
    }
    
    /**
     * The no-argument Android Handler binds to the Looper of the thread constructing this object,
     * so that thread must have one; syncCommand runs there.
     */
    private final Handler saveHandler = new Handler();
    
    /**
     * When false, syncs only save and never start a clean-up.
     */
    volatile boolean cleanUpFlag = true;
    
    /**
     * Becomes true after one full pass, after which this instance never schedules another
     * clean-up.
     */
    AtomicBoolean cleanUpCompleted = new AtomicBoolean(false);
    
    /**
     * On cache operations, cleans up the garbage DiskCache files/directory.<br>
     * It is done asynchronously by a thread.<br>
     * The result of the clean up is kept in cleanUpCompleted.
     * By default, this flag is true.  This means GC is done always.<br>
     * @param cleanUpFlag
     */
    public void setCleanUpFlag(boolean cleanUpFlag) {
        if (ImageLogger.canInfo()) {
            ImageLogger.info(String.format("ImageFileCacher.cleanUpFlag : %s at %s", cleanUpFlag, this));
        }
        this.cleanUpFlag = cleanUpFlag;
    }
    
    /**
     * Guarded by syncObj. Non-null only while a clean-up thread is running, which lets
     * resetSyncTimer find and interrupt it.
     */
    Thread cleanUpThread;    
    Object syncObj = new Object();
    
    /**
     * Always saves, then starts a clean-up thread if clean-up is enabled and no pass has completed
     * yet.
     */
    private final Runnable syncCommand = new Runnable() {
        @Override
        public void run() {
            startSaveThread();
            if (cleanUpFlag) {
                synchronized (syncObj) {
                    if (!cleanUpCompleted.get()) {
                        cleanUpThread = new Thread(new CleanUpTask());
                        cleanUpThread.start();
                    }
                }
            }
        }
    };
    
    /**
     * Records whether the pass finished and then clears the thread reference, so a later sync may
     * start another pass.
     */
    class CleanUpTask  implements Runnable {

        @Override
        public void run() {
            cleanUpCompleted.set(
                    cleanUpGarbageFiles(maxCleanUpFile));
            synchronized (syncObj) {
                cleanUpThread = null;
            }
        }
    }
    
    /**
     * Cancels the pending sync and interrupts any clean-up in progress, whose interruption checks
     * make it stop. It then schedules a fresh sync DEFAULT_DELAY_SYNC ms later, which debounces a
     * burst of accesses into one save.
     */
    private void resetSyncTimer() {
        saveHandler.removeCallbacks(syncCommand);
        synchronized (syncObj) {
            if (cleanUpThread != null) {
                if (ImageLogger.canInfo()) {
                    ImageLogger.info("cancel cleanUpThread");
                }
                cleanUpThread.interrupt();
                cleanUpThread = null;
            }
        }

        saveHandler.postDelayed(syncCommand, DEFAULT_DELAY_SYNC);
    }
    
    
    /**
     * Starts true and is turned off by setCacheDir when the directory is new or already carries
     * the marker.
     */
    private boolean needToMigrateFlag = true;
 
    public void setNeedToMigrateFlag(boolean flag) {
        needToMigrateFlag = flag;
        ImageLogger.info("setNeedToMigrateFlag => " + flag);
    }
    
    /**
     * For example, if "cached42" is missing but "cached42.png" exists while migration is on, the
     * old file is renamed and true is returned.
     */
    @Override
    public boolean existsAsFile(String url) {
        doLazyLoading();
        
        File file = new File(getFilePathFromUrl(url));
        
        boolean isExists = file.exists();
        
        if (!isExists && needToMigrateFlag) {
            File pngFile = new File(getFilePathFromUrl(url) + OLD_FILE_EXTENTION);
            if(!pngFile.exists()) {
                return false;
            }
            
            if(ImageLogger.canInfo()) {
                ImageLogger.info("=> doMigration : " + pngFile.getName());
            }
            pngFile.renameTo(file);
            
            return true;
        }
        
        return isExists;
    }
    

    @Override
    public void remove(String url) {
        removeCachedFileSet(url);
        
        int urlHashCode = getHashCodeFromUrl(url);
        
        // ファイル側を消す
        new File(getFilePathFromUrlHash(urlHashCode)).delete();
    }

    
    /**
     * When null, BitmapFactory decodes with its default options.
     */
    private BitmapFactory.Options options;
    
    public void setBitmapOptions(BitmapFactory.Options options) {
        this.options = options;
    }
    

    /**
     * The file on disk decides the answer. A hash without a file is dropped, and a hit is moved to
     * the tail and restarts the sync timer through addCachedFileSet.
     */
    public boolean checkAndUpdateCache(String url) {
        int hashCode = getHashCodeFromUrl(url);
        
        boolean isHashExists = cachedFileSet.contains(hashCode);
        
        if (!existsAsFile(url)) {
            if (isHashExists) {
                cachedFileSet.remove(hashCode);
            }
            return false;
        }
        
        addCachedFileSet(url);
        
        return true;
    }
    

    /**
     * A null cancellation source means the request is never cancelled.
     */
    static boolean cancelled(CancelledAware cancelledAware) {
        return (cancelledAware != null) ? cancelledAware.cancelled() : false;
    }
    

    /**
     * The wrapping stream is what lets cancelledAware stop a decode in progress.
     */
    protected Bitmap decodeStream(FileInputStream is, CancelledAware cancelledAware) {
        return BitmapFactory.decodeStream(new CancelableFlushedInputStream(is, cancelledAware), null, options);
    }
    

    @Override
    public SafeBitmap getNotNullSafeBitmapFromCache(String url, CancelledAware cancelledAware, ImageBuilder imageBuilder) {
        doLazyLoading();
        
        if (ImageLogger.canDebug()) {
            ImageLogger.debug(String.format("FileCacher.getSafeBitmapFromCache(%s, %s, %s)", url, cancelledAware, cacheDirInfo.topDir));
        }
        
        SafeBitmap safeBitmap;
 
        if (imageBuilder != null) {
            resetSyncTimer();
            safeBitmap = imageBuilder.imageBuildableFromList.getNotNullSafeBitmapFromCache(url, cancelledAware, imageBuilder.urlList, this);
        } else {
            safeBitmap = new SafeBitmap(url);
           
            if (cancelled(cancelledAware)) {
                return safeBitmap;
            }

            try {
                if (checkAndUpdateCache(url)) {

                    resetSyncTimer();

                    safeBitmap = buildSafeBitmap(url, cancelledAware, safeBitmap);

                    // A cancelled result is released. A null bitmap with the file still present
                    // means the file cannot be decoded, so it is removed from both the set and the
                    // disk.
                    if (cancelled(cancelledAware)) {
                        safeBitmap.release();
                    } else if(safeBitmap.getBitmap() == null && existsAsFile(url)){
                        ImageLogger.warn("=== invalid file cache found ===");
                        remove(url);
                    }

                }
            } catch (Exception e) {
                ImageLogger.warn(e);
            }
        }
        
        return safeBitmap;
    }

    /**
     * Returns the caller's empty SafeBitmap whenever decoding fails. A missing file also drops the
     * URL from the set.
     */
    private SafeBitmap buildSafeBitmap(String url, CancelledAware cancelledAware, SafeBitmap safeBitmap) {
        FileInputStream fileInputStream = null;
        
        try {
            fileInputStream = new FileInputStream(getFilePathFromUrl(url));
            
            safeBitmap = new SafeBitmap(decodeStream(fileInputStream, cancelledAware), url);
                
        } catch (OutOfMemoryError e) {
            ImageLogger.warn("Got oom exception", e);
            if (memoryHandler != null) {
                memoryHandler.handleOutOfMemory(e);
            }
        } catch (FileNotFoundException e) {
            removeCachedFileSet(url);
            ImageLogger.warn(e);
        } catch (Exception e) {
            ImageLogger.warn(e);
        } finally {
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            } catch (OutOfMemoryError e) {
                ImageLogger.warn("Got oom exception", e);
                if (memoryHandler != null) {
                    memoryHandler.handleOutOfMemory(e);
                }
            } catch (FileNotFoundException e) {
                removeCachedFileSet(url);
                ImageLogger.warn(e);
            } catch (Exception e) {
                ImageLogger.warn(e);
            }
        }
        return safeBitmap;
    }
    
    protected void removeCachedFileSet(String url) {
        int hashCode = getHashCodeFromUrl(url);
        cachedFileSet.remove(hashCode);
    }
    

    /**
     * Same lookup with no cancellation and no builder, but it reports a miss as null.
     */
    public SafeBitmap getSafeBitmapFromCache(String url) {
        
        SafeBitmap safeBitmap = getNotNullSafeBitmapFromCache(url, null, null);
        
        if (safeBitmap.getBitmap() == null) {
            safeBitmap = null;
        }
        return safeBitmap;
    }
    
    /**
     * Deletes the persistent file and the migration marker as well, keeping only ".nomedia".
     * Non-empty subdirectories are not removed, because File.delete fails on them.
     */
    private void clearCacheDir() {
        File dir = new File(getCacheDir());
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        
        for(File file : files) {
            if(file.getName().equalsIgnoreCase(NO_MEDIA)) {
                continue;
            }
            file.delete();
        }
    }
    
    public int getCachedSize() {
        return cachedFileSet.size();
    }
    
    /**
     * Empties both the directory and the in-memory set, so a later save persists an empty set.
     */
    public void clearCache() {
        StopWatch stopWatch = new StopWatch();
        clearCacheDir();
        cachedFileSet.clear();
        debugStatus();
        
        if(ImageLogger.canInfo()) {
            ImageLogger.info(String.format("[%d ms], === ImageFileCacherImpl.clearCache ===", stopWatch.stop().getElapsedTimeMillis()));
        }
    }
    
    @Override
    public boolean checkCacheDir() {
        File dir = new File(getCacheDir());
        if(dir.exists()) {
            return true;
        }
        ImageLogger.warn("recover cacheDir");
        return setCacheDir(cacheDir);
    }
}
