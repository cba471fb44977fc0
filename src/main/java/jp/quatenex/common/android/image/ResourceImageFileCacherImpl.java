/*
 * Records, under a URL's hashCode, whether a cached file exists, so existsAsFile can skip the
 * superclass lookup once a file is known to be present. addCachedFileSet and removeCachedFileSet
 * keep this map in step with the superclass, and clearCache empties both. Loading, saving, the
 * save thread, lazy loading and eviction are overridden with empty bodies.
 */
package jp.quatenex.common.android.image;

import java.util.concurrent.ConcurrentHashMap;

public class ResourceImageFileCacherImpl extends ImageFileCacherImpl
{
    ConcurrentHashMap<Integer, Boolean> fileStatusCache = new ConcurrentHashMap<Integer, Boolean>(256);

    @Override
    void doLazyLoading()
    {
    }

    @Override
    void startSaveThread()
    {
    }

    @Override
    public void load()
    {
    }

    @Override
    void removeEldestEntry()
    {
    }

    @Override
    public void clearCache()
    {
        fileStatusCache.clear();
        super.clearCache();
    };

    @Override
    public void save()
    {
    }

    @Override
    public boolean existsAsFile(String url)
    {
        boolean exists;
        // Only a cached true skips the lookup; a false result is stored but still leads to a fresh
        // superclass check on the next call.
        if (Boolean.TRUE.equals(fileStatusCache.get(url.hashCode()))) {
            exists = true;
        } else {
            exists = super.existsAsFile(url);
            fileStatusCache.put(url.hashCode(), exists);
        }
        return exists;
    };

    @Override
    protected void removeCachedFileSet(String url)
    {
        ImageLogger.warn("=== file cache removed since some reanson ===");
        fileStatusCache.remove(url.hashCode());
        super.removeCachedFileSet(url);
    };

    @Override
    public void addCachedFileSet(String url)
    {
        super.addCachedFileSet(url);
        fileStatusCache.put(url.hashCode(), true);
    };

}
