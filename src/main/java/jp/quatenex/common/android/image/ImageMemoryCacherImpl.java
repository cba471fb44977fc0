/*
 * Keeps decoded bitmaps in an access-ordered map capped by a capacity that shrinks on
 * out-of-memory errors. Puts and gets refresh an entry's position, so iteration runs from least to
 * most recently used. Eviction only drops entries whose SafeBitmap agrees to release, so the map
 * can stay above capacity, and an optional container bean is then notified. handleOutOfMemory()
 * lowers capacity one step at a time and restores the initial value once it falls below the
 * minimum. Map changes are made inside a synchronized block on the map.
 */
package jp.quatenex.common.android.image;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;

/**
 * Image cache
 */
public class ImageMemoryCacherImpl implements MemoryCacheHandler
{
    
    public static final int INITIAL_HARD_CACHE_CAPACITY = 4;
    public static final int DEFAULT_HARD_CACHE_CAPACITY = 10;
    
    final static float MINIMUM_MEMORY_RATIO = 0.6f;
    final static int MIN_CACHE_LIMIT = 1;
    
    /**
     * Looked up only when eviction cannot bring the size back to capacity.
     */
    static BeanContainer container = BeanContainerImpl.instance();
    
    /**
     * In-memory caches
     */
    private LinkedHashMap<String, SafeBitmap> hardBitmapCache;
    
    /**
     * capacity per cache
     */
    private int hardCacheCapacity;
    
    /**
     * Value restored by handleOutOfMemory() once capacity drops below the minimum.
     */
    private int initialHardCacheCapacity;
    
    private int minimumHardCacheCapacity = MIN_CACHE_LIMIT;
    
    OnOutOfMemoryListener outOfMemoryListener = null;
    
    /**
     * 생성자
     */
    public ImageMemoryCacherImpl() {
        // Default capacity 10 gives a minimum of (int)(10 * 0.6) = 6.
        this(DEFAULT_HARD_CACHE_CAPACITY);
    }
    
    /**
     * 생성자
     * @param cacheCapacity
     */
    public ImageMemoryCacherImpl(int cacheCapacity) {
        this(cacheCapacity, (int)(cacheCapacity * MINIMUM_MEMORY_RATIO));
    }
    
    /**
     * 생성자
     * @param hardCacheCapacity
     * @param minimumHardCacheCapacity
     */
    public ImageMemoryCacherImpl(int hardCacheCapacity, int minimumHardCacheCapacity) {
        this.initialHardCacheCapacity = hardCacheCapacity;
        this.hardCacheCapacity = hardCacheCapacity;
        this.minimumHardCacheCapacity = minimumHardCacheCapacity;
        if (ImageLogger.canInfo()) {
            ImageLogger.info(String.format("ImageMemoryCacherImpl (capacity : %d, min : %d)", hardCacheCapacity, minimumHardCacheCapacity));
        }
        init();
    }
    
    public void setOnOutOfMemoryListener(OnOutOfMemoryListener outOfMemoryListener) {
        this.outOfMemoryListener = outOfMemoryListener;
    }
    
    @Override
    public void setHardCacheCapacity(int capacity) {
        if (ImageLogger.canInfo()) {
            ImageLogger.info(String.format("setHardCacheCapacity (new : %d, old : %d)", capacity, hardCacheCapacity));
        }
        this.hardCacheCapacity = capacity;
        // Lowering capacity evicts right away, but only releasable entries.
        adjustCacheSize();
    }
    
    public void setMinimumHardCacheCapacity(int capacity) {
        // Clamps to at least MIN_CACHE_LIMIT, so 0 or a negative value becomes 1.
        if (capacity <= MIN_CACHE_LIMIT) {
            this.minimumHardCacheCapacity = MIN_CACHE_LIMIT;
        } else {
            this.minimumHardCacheCapacity = capacity;
        }
    }
    
    /**
     * 
     * hardCacheCapacity보다 사이즈가 클 경우 해재할 수 있는 bitmap은 삭제.  
     */
    void adjustCacheSize() {
        // in-memory cache capacity
        synchronized (hardBitmapCache) {
            if (hardBitmapCache.size() > hardCacheCapacity) {
                if (ImageLogger.canInfo()) {
                    ImageLogger.info("adjust cache size");
                }
                int size = hardBitmapCache.size();
                
                // 이터레이터를 사용하는 순간 삭제가 불가능하다....
                List<String> deletedKeyList = new ArrayList<String>();
                Iterator<Map.Entry<String, SafeBitmap>> iter = hardBitmapCache.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, SafeBitmap> entry = iter.next();
                    // Example: size 12 and capacity 10 release the two least recently used
                    // releasable entries; unreleasable ones are skipped and stay.
                    if (size > hardCacheCapacity && entry.getValue().releaseIfReleasable()) {
                        deletedKeyList.add(entry.getKey());
                        size--;
                    }
                }
                
                for (String deletedKey : deletedKeyList) {
                    hardBitmapCache.remove(deletedKey);
                }
            }
        }
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        synchronized (hardBitmapCache) {
            sb.append(String.format("hardCache Size/Capacity : %d/%d, ", this.hardBitmapCache.size(), this.hardCacheCapacity));
            sb.append("contents = [");
            
            Iterator<Map.Entry<String, SafeBitmap>> ite = this.hardBitmapCache.entrySet().iterator();
            while (ite.hasNext()) {
                Map.Entry<String, SafeBitmap> entry = ite.next();
                sb.append(entry.getValue() + ", ");
            }
            sb.append("]");
        }
        return sb.toString();
    }
    
    /**
     * map을 초기화한다.
     */
    private void init() {
        // The access-order flag (true) makes iteration start at the least recently accessed entry,
        // which eviction relies on.
        hardBitmapCache = new LinkedHashMap<String, SafeBitmap>(INITIAL_HARD_CACHE_CAPACITY, 0.75f, true);
    }	
	
    boolean containedInMemory(String url) {
        // containsKey does not touch access order, so this check does not refresh the entry.
        return this.hardBitmapCache.containsKey(url);
    }
    
    public void addSafeBitmapToCache(String imageUrl, SafeBitmap safeBitmap) {
        if (safeBitmap == null || safeBitmap.getBitmap() == null) {
            return;
        }
        synchronized (hardBitmapCache) {
            SafeBitmap oldBitmapRef = hardBitmapCache.get(imageUrl);
            if (oldBitmapRef != null) {
                ImageLogger.warn("* release existing safe bitmap : " + imageUrl);
                oldBitmapRef.release();
                // The old entry is released before removal, so replacing a key never leaves two
                // bitmaps counted.
                hardBitmapCache.remove(imageUrl);
            }
            // Evicting at size equal to capacity leaves room, so the put below keeps the size at
            // capacity when something was releasable.
            if (hardBitmapCache.size() >= hardCacheCapacity) {
                removeEldesetEntry();
            }
            if (ImageLogger.canDebug()) {
                ImageLogger.debug("(+) added in memory cache : " + imageUrl);
            }
            // increase() is called on each stored bitmap, as it is on each cache hit.
            safeBitmap.increase();
            hardBitmapCache.put(imageUrl, safeBitmap);
        }
    }

    public void removeEldestIfCapacityOver() {
        synchronized (hardBitmapCache) {
            if (hardBitmapCache.size() > hardCacheCapacity) {
                removeEldesetEntry();
            }
        }
    }

    /**
     * Callers hold the map lock; this method does not synchronize on its own.
     */
    void removeEldesetEntry() {
        Map.Entry<String, SafeBitmap> oldestEntry = null;
        for (Map.Entry<String, SafeBitmap> entry : hardBitmapCache.entrySet()) {
            if (!entry.getValue().releaseIfReleasable()) {
                continue;
            }
            oldestEntry = entry;

            if (ImageLogger.canDebug()) {
                ImageLogger.debug("(-) released in memory cache : " + oldestEntry.getKey());
            }
            // The loop breaks right after removing, so the iterator is never advanced past a
            // structural change.
            hardBitmapCache.remove(oldestEntry.getKey());
            break;
        }

        // Reached when nothing was releasable, or when the map was already above capacity before
        // this call.
        if ((hardBitmapCache.size()) > hardCacheCapacity) {
            ImageLogger.warn(String.format("* memory capacity over : %d / %d", hardBitmapCache.size(), hardCacheCapacity));
            OnMemoryCapacityOverListener onMemoryCapacityOverListener = 
                container.getNullableBean(OnMemoryCapacityOverListener.class);
            if (onMemoryCapacityOverListener != null) {
                onMemoryCapacityOverListener.onMemoryCapacityOver();
            }
        }
    }

	/**
     * 메모리 캐시에 bitmap 존재하는지 여부 체크
	 */
    public SafeBitmap getSafeBitmapFromCache(String urlKey) {
        SafeBitmap safeBitmapRef = null;
        // hard cache에서 가져오기
        synchronized (hardBitmapCache) {
            safeBitmapRef = hardBitmapCache.get(urlKey);
            if (safeBitmapRef != null) {
                // 꺼낸 뒤 다시 집어넣어 가장 최근 항목이 되도록 한다.
                hardBitmapCache.remove(urlKey);

                // bitmap이 여전히 존재하는지 체크
                Bitmap bitmap = safeBitmapRef.getBitmap();
                // An entry whose bitmap is gone is dropped instead of returned, so a hit always
                // carries a bitmap.
                if (bitmap != null) {
                    safeBitmapRef.increase();
                    hardBitmapCache.put(urlKey, safeBitmapRef);
                    if (ImageLogger.canDebug()) {
                        ImageLogger.debug("memory cache hit : " + urlKey);
                    }
                } else {
                    safeBitmapRef = null;
                }
            }
        }
        return safeBitmapRef;
    }

    @Override
	public void handleOutOfMemory(OutOfMemoryError error) {
		ImageLogger.warn(String.format(
				"handleOutOfMemory (hardCacheCapaccity : %d)",
				hardCacheCapacity));
		MemoryProfileHelper.infoHeapMemoryInfo("handleOutOfMemory");
		
		clearCache(false);
        // Example with capacity 10 and minimum 6: each error clears releasable entries and
        // decrements; on the fifth call capacity hits 5, is reset to 10, and then either a new
        // error is thrown or the listener is told.
        hardCacheCapacity--;
        if (hardCacheCapacity < minimumHardCacheCapacity) {
            setHardCacheCapacity(initialHardCacheCapacity);
            if (outOfMemoryListener == null) {
                throw new OutOfMemoryError();
            } else {
                outOfMemoryListener.onOutOfMemory(error);
            }
        }
        // On the reset path this re-applies the restored initial value, since setHardCacheCapacity
        // already wrote it to the field.
        setHardCacheCapacity(hardCacheCapacity);
    }
    
    /**
     * 메모리에 있는 캐시 데이터 날려버리기 <br/>
     * - force가 false이면 unrelease된 SafeBitmap을 hashmap에서 삭제하지 않는다.
     */
    @Override
	public void clearCache(boolean force) {
		clearCache(force, false);
	}
    
    /**
     * 메모리에 있는 캐시 데이터 날려버리기 <br/>
     * - forceToRelease 또는 removeThoughNotReleased가 true이면 release되지 않은 SafeBitmap들도 hashmap에서 제거한다. <br/>
     */
    public void clearCache(boolean forceToRelease, boolean removeThoughNotReleased) {
		if (ImageLogger.canInfo()) {
			ImageLogger.info(String.format(
					"=== ImageMemoryCacherImpl.clearCache begin (%s, %s) ===",
					forceToRelease, removeThoughNotReleased));
		}
		synchronized (hardBitmapCache) {
			List<String> removedKeyList = new ArrayList<String>();
			for (Map.Entry<String, SafeBitmap> e : hardBitmapCache.entrySet()) {
		        if (forceToRelease) {
		        	// Forced entries are released without the releasability check and are removed
		        	// by the clear() below.
		        	e.getValue().forceToRelease();
		        	continue;
		        }
		        if (e.getValue().releaseIfReleasable()) {
		        	removedKeyList.add(e.getKey());
		        }
			}
		        
			if (forceToRelease || removeThoughNotReleased) {
		        // With only removeThoughNotReleased, unreleasable bitmaps leave the map without
		        // being released.
		        hardBitmapCache.clear();
			} else {
				for (String removedKey : removedKeyList) {
		        	hardBitmapCache.remove(removedKey);
				}
			}
			if (ImageLogger.canInfo()) {
				ImageLogger.info("=== ImageMemoryCacherImpl.clearCache end ===");
				ImageLogger.info("=== memory cache status after => " + this.toString());
				MemoryProfileHelper.infoHeapMemoryInfo("clearCache");
			}
		}
	}

}
