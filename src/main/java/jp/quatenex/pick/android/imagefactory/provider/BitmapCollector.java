package jp.quatenex.pick.android.imagefactory.provider;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.imagefactory.annotation.RunOnUiThread;
import jp.quatenex.pick.android.util.ImageUtils;

/**
 * Tracks decoded bitmaps by path in insertion order. The newest minBitmapCache entries form the
 * cache window, and entries past maxBitmapManage are evicted through a death message. Methods
 * marked RunOnUiThread touch ImageViews and must run on the UI thread.
 */
public final class BitmapCollector {

    private static final String TAG = "BitmapCollector";

    /** {@link SafeBitmap} 를 저장하는 메모리 컬렉션 */
    private final MemoryCacheMap collector;

    /**
     * memory cache로 관리되는 bitmap 최소갯수.<br />
     */
    private final int minBitmapCache;

    /**
     * maxBitmapManage caps the map size, and minBitmapCache sets how many of the newest entries
     * count as a cache hit. For example, with max 30 and min 10 in a full map, only positions 20
     * through 29 are in the window.
     */
    public BitmapCollector(int maxBitmapManage, int minBitmapCache) {
        collector = new MemoryCacheMap(maxBitmapManage);
        this.minBitmapCache = minBitmapCache;
    }

    /**
     * 콜렉션에 저장된 bitmap 갯수를 반환한다.
     * 
     * <p>
     * 동기화 처리한 메서드이며 성능을 위해서는 피해야 한다.<br /> 
     * 꼭 필요하거나 debuging 정도만 호출하길 권장한다.
     * </p>
     * 
     * @return 현재 콜렉션에 저장된 bitmap 수
     */
    int size() {
        synchronized (collector) {
            return collector.size();
        }
    }

    /**
     * {@link SafeBitmap}을 사용하고 있던 {@link ImageView}에 새로운 {@link SafeBitmap}을 설정한다.
     * 
     * @param groupId view groupId
     * @param iv 설정될 {@link ImageView}
     * @param safeBitmap 설정될 {@link SafeBitmap}
     */
    @RunOnUiThread
    boolean attach(int groupId, ImageView iv, SafeBitmap safeBitmap) {
        boolean alreadyUsed = false;

        // The tag under R.id.image_safebitmap is the only link from a view back to its SafeBitmap.
        // Detach, alreadyAttached and recycle all read it.
        final SafeBitmap oldBitmap = (SafeBitmap) iv.getTag(R.id.image_safebitmap);
        if (null != oldBitmap) {
            // 이전 bitmap과 동일하다면 다시 설정하지 않는다.
            alreadyUsed = oldBitmap.getId() == safeBitmap.getId();
        }

        // 완전히 다른 bitmap이라면 새로 attach한다.
        if (false == alreadyUsed) {
            // getBitmap increments the reference count. A later detach pairs that increment with a
            // decrement through free.
            iv.setImageBitmap(safeBitmap.getBitmap());
            // detach시 SafeBitmap을 인식하기 위해 tag에 저장한다.
            iv.setTag(R.id.image_safebitmap, safeBitmap);

            // This only runs when the view receives a new bitmap. Re-attaching the same id neither
            // increments the count nor updates the group or activity.
            attachExtraInfo(groupId, iv, safeBitmap);
        }

        // bitmap이 할당되었으므로 true를 반환한다.
        return true;
    }

    /**
     * 이미 attach된 큐에 대하여 추가 정보만을 갱신한다.
     * 
     * @param groupId view groupId
     * @param iv iv imageview
     */
    @RunOnUiThread
    void attachExtraInfo(int groupId, ImageView iv) {
        // Views that never received a SafeBitmap are skipped, so no group or activity is recorded
        // for them.
        SafeBitmap safeBitmap = (SafeBitmap) iv.getTag(R.id.image_safebitmap);
        if (null != safeBitmap) {
            attachExtraInfo(groupId, iv, safeBitmap);
        }
    }

    /**
     * attach시 추가적인 정보들 attach
     * 
     * @param groupId
     * @param iv
     * @param safeBitmap
     */
    private void attachExtraInfo(int groupId, ImageView iv, SafeBitmap safeBitmap) {
        safeBitmap.attachedImageView(iv);
        safeBitmap.attachedGroupId(groupId);

        // image view created by activity
        Context context = iv.getContext();
        if (context instanceof Activity) {
            safeBitmap.implicitAttachedActivity((Activity) context);
        }
    }

    /**
     * {@link ImageView}에 설정된 {@link SafeBitmap}을 해제한다.
     * 
     * @param iv 해제될 {@link ImageView}
     */
    @RunOnUiThread
    void detach(ImageView iv) {
        // Releasing the old bitmap comes before clearing the view. This way, recycle can still
        // find the view through its tag and attachedImageViews.
        SafeBitmap oldBitmap = (SafeBitmap) iv.getTag(R.id.image_safebitmap);
        if (null != oldBitmap) {
            // 이전 bitmap을 해제시킨다.
            free(oldBitmap);
            // 이미지 뷰에서 bitmap을 떼어낸다.
            try {
                // recycled image 방어
                iv.setImageDrawable(null);
            } catch (Exception e) {
            }
            // The tag is cleared after the drawable is removed, so the next attach treats this
            // view as empty.
            iv.setTag(R.id.image_safebitmap, null);
            oldBitmap.detachedImageView(iv);
        } else {
            // A view without a SafeBitmap tag is still cleared, but here no exception is caught.
            iv.setImageDrawable(null);
        }
    }

    boolean alreadyAttached(ImageView iv, String path) {
        boolean alreadyAttached = false;

        // loading 전 기존 attach된 bitmap과 비교하여 동일한 이미지뷰에 동일한 요청한 이미지라면
        // 이미 된 것이라 로딩 작업을 하지 않는다.
        final SafeBitmap existBitmap = (SafeBitmap) iv.getTag(R.id.image_safebitmap);
        // An empty (recycled) SafeBitmap never counts as attached, even if its path matches, so
        // the image is loaded again.
        if (null != existBitmap && false == existBitmap.isEmpty()) {

            String oldPath = existBitmap.getPath();

            if (null != oldPath && true == oldPath.equals(path)) {
                alreadyAttached = true;
            }
        }

        return alreadyAttached;
    }

    /**
     * groupId에서 더 이상 사용하지 않는 bitmap들을 해제한다.
     * 
     * @param groupId
     */
    @RunOnUiThread
    void freeGroupId(int groupId) {
        // 콜렉션에서 제거할 bitmap 자료형을 담는다.
        final List<String> deleteKeyList = new ArrayList<String>();

        // Entries are collected first and removed afterwards, because removing during the entrySet
        // iteration would throw ConcurrentModificationException. The lock covers both loops.
        synchronized (collector) {
            Set<Map.Entry<String, SafeBitmap>> entries = collector.entrySet();

            for (final Map.Entry<String, SafeBitmap> entry : entries) {
                // A bitmap is recycled when it has no group after this call, including when it
                // never had one, unless it is locked.
                if (true == entry.getValue().detachedGroupIdAndTryRecycle(groupId)) {
                    // 해제된 bitmap은 콜렉션에서 제거될 key를 저장해둔다.
                    // 콜렉션 접근 중이라 바로 지우면 안됩니다.
                    deleteKeyList.add(entry.getKey());
                }
            }

            // for 문 밖이라 collector를 ConcurrentModification하지 않습니다
            for (String deleteKey : deleteKeyList) {
                collector.remove(deleteKey);
            }
        }
    }

    /**
     * activity에서 더 이상 사용하지 않는 bitmap들을 해제한다.
     * 
     * @param activity
     */
    @RunOnUiThread
    void freeActivity(Activity activity) {
        // 콜렉션에서 제거할 bitmap 자료형을 담는다.
        final List<String> deleteKeyList = new ArrayList<String>();

        synchronized (collector) {
            Set<Map.Entry<String, SafeBitmap>> entries = collector.entrySet();

            for (final Map.Entry<String, SafeBitmap> entry : entries) {
                // The same rule applies here: an activity id of INVALID_ID, whether just cleared
                // or never set, leads to recycling when the bitmap is unlocked.
                if (true == entry.getValue().explicitDetachedActivityTryRecycle(activity)) {
                    // 해제된 bitmap은 콜렉션에서 제거될 key를 저장해둔다.
                    // 콜렉션 접근 중이라 바로 지우면 안됩니다.
                    deleteKeyList.add(entry.getKey());
                }
            }

            // for 문 밖이라 collector를 ConcurrentModification하지 않습니다
            for (String deleteKey : deleteKeyList) {
                collector.remove(deleteKey);
            }
        }
    }

    SafeBitmap getMemoryManaged(String path) {
        SafeBitmap ret = null;
        synchronized (collector) {
            ret = collector.get(path);
        }

        return ret;
    }

    /**
     * path에 해당하는 내부적으로 관리하는 {@link SafeBitmap}을 생성한다.<br />
     * (본 메소드에서는 단순히 {@link SafeBitmap}을 생성해 반환하며, {@link SafeBitmap}의 동적
     * 메모리로의 참조는 본 메소드를 호출한 쪽에서 관리한다.<br />
     *
     * @param path 이미지의 절대 파일 경로
     * @return null : 실패, not null : 정상
     */
    SafeBitmap alloc(String path) {
        // A maxSize of 0 means no scaling beyond the decode limit inside SafeBitmap.
        return alloc(path, 0);
    }

    SafeBitmap alloc(String path, int maxSize) {
        SafeBitmap ret = getMemoryManaged(path);
        // A recycled entry under the same path is replaced by a fresh decode. The put below
        // overwrites the key but keeps its original insertion position.
        if (null == ret || true == ret.isEmpty()) {
            ret = new SafeBitmap(path, maxSize);

            // ret이 유효하지 않은 경우에는 반환해야 하는 ret에 null을 대입한다.
            if (true == ret.isEmpty()) {
                // A failed decode returns null to the caller, and the file at that path is deleted
                // as undecodable.
                ret = null;

                // 디코딩할 수 없는 파일이라면 삭제한다.
                File file = new File(path);
                if (true == file.exists()) {
                    file.delete();
                }
            } else {
                synchronized (collector) {
                    // 캐시 구간 밖으로 밀려나는 bitmap은 참조가 없으면 해제한다.
                    int size = collector.size();
                    if (minBitmapCache < size) {
                        // The entry at size - minBitmapCache is the oldest one still inside the
                        // window. Adding the new bitmap pushes it out, so it is freed now if
                        // nothing references or locks it. For example, with size 12 and min 10,
                        // the entry at index 2 is the one checked.
                        int cacheBeginPos = size - minBitmapCache;
                        // The values are copied into a list only to reach the entry by index. This
                        // costs O(n) for each alloc.
                        List<SafeBitmap> indexList = new ArrayList<SafeBitmap>(collector.values());

                        // freeIfNoReference can remove this entry from the collector before the
                        // put. That is safe because the entry was copied into indexList.
                        SafeBitmap noMoreCache = indexList.get(cacheBeginPos);
                        if (null != noMoreCache) {
                            freeIfNoReference(noMoreCache);
                        }
                    }

                    // 새로 생성한 bitmap을 콜렉션에 등록한다.
                    collector.put(path, ret);
                }
            }
        }

        return ret;
    }

    /**
     * 사용하지 않고 있는 bitmap 하나를 해제한다.
     * 
     * @param safeBitmap 사용이 끝난 bitmap
     * @return boolean
     */
    private boolean free(SafeBitmap safeBitmap) {
        boolean free = false;

        String path = safeBitmap.getPath();
        // Bitmaps inside the cache window only lose one reference and stay decoded for reuse. Only
        // bitmaps outside the window are recycled.
        if (true == isCacheHit(path)) {
            // bitmap 사용/비사용 횟수를 동기화하기 위해 사용횟수를 줄여줍니다.
            safeBitmap.decrement();
        } else {
            // 더 이상 사용하고 있지 않은 bitmap은 제거합니다.
            if (true == safeBitmap.tryRecycle()) {
                // tryRecycle has already decremented the count. The collector entry is dropped
                // only when the bitmap was actually recycled.
                synchronized (collector) {
                    // 제거 후 collector에서도 해당 자료를 제거합니다.
                    collector.remove(path);
                    free = true;
                }
            }
        }

        return free;
    }

    /**
     * <p>
     * {@link SafeBitmap}을 해제하기 전에 Cache Hit를 판단한다.<br />
     * Cache에 hit하는 경우 true, hit하지 않는 경우에는 false 반환.
     * </p>
     *
     * @param path 이미지의 절대 파일 경로
     * @return boolean : Cache hit 판단
     */
    private boolean isCacheHit(String path) {
        boolean isCache = false;

        synchronized (collector) {
            int size = collector.size();
            if (minBitmapCache < size) {
                // The window is the last minBitmapCache insertion positions. A path that is not in
                // the map gets index -1, which is never a hit.
                int cacheBeginPos = size - minBitmapCache;
                int cacheEndPos = size - 1;

                List<String> indexList = new ArrayList<String>(collector.keySet());
                int index = indexList.indexOf(path);
                if (cacheBeginPos <= index && index <= cacheEndPos) {
                    // 캐시 구간 안에 있는 경우
                    isCache = true;
                }
            } else {
                // cache 공간이 충분한 경우
                isCache = true;
            }
        }

        return isCache;
    }

    boolean freeIfNoReference(SafeBitmap safeBitmap) {
        boolean free = false;
        // 사용이 끝난 bitmap하나를 해제합니다.
        if (true == safeBitmap.tryRecycleIfNoReference()) {
            synchronized (collector) {
                // 제거 후 collector에서도 해당 자료를 제거합니다.
                collector.remove(safeBitmap.getPath());
                free = true;
            }
        }
        return free;
    }

    /**
     * 이미 collector에 존재하는 bitmap 요청이라면 불필요한 file loading을 하지 않고 collector에
     * 존재된 bitmap을 바로 imageview에 설정한다.
     * 
     * @param groupId view groupId
     * @param iv
     * @param path
     *
     * @return boolean
     */
    boolean tryToUseMemoryExist(int groupId, ImageView iv, String path) {
        boolean exist = false;

        // 1. 이전에 collector에서 관리되고 있는 bitmap 을 확인합니다.
        SafeBitmap safeBitmap = getMemoryManaged(path);
        if (null != safeBitmap && false == safeBitmap.isEmpty()) {

            // collector에 존재하며 유효한 파일입니다. 해당 bitmap을 할당합니다.
            attach(groupId, iv, safeBitmap);
            exist = true;
        }

        return exist;
    }

    /**
     * bitmap을 death시키기 위한 메세지를 전송한다.
     * 
     * @param safeBitmap
     */
    private static void sendDeath(SafeBitmap safeBitmap) {
        if (null != safeBitmap) {
            // WHAT_SAFEBITMAP_DEATH : SafeBitmap death 요청
            Message msg = TaskManager.resultHandler.obtainMessage(TaskManager.ResultHandler.WHAT_SAFEBITMAP_DEATH,
                    safeBitmap);
            TaskManager.resultHandler.sendMessage(msg);
        }
    }

    @RunOnUiThread
    void clearAll() {
        synchronized (collector) {
            Set<Map.Entry<String, SafeBitmap>> entries = collector.entrySet();
            for (Map.Entry<String, SafeBitmap> entry : entries) {
                SafeBitmap safeBitmap = entry.getValue();
                // death skips the recycle when lifeCycleManaged is false, but the collector is
                // cleared in every case.
                safeBitmap.death();
            }
            collector.clear();
        }
    }

    /**
     * SafeBitmap을 저장하는 맵.<br />
     *
     * 지정된 수 만큼의 저장공간을 확보한다.<br />
     * 지정된 수를 초과하는 경우, 가장 먼저 추가된 데이터를 삭제<br />
     */
    public static class MemoryCacheMap extends LinkedHashMap<String, SafeBitmap> {

        /**
         * The third super argument, false, keeps insertion order, so reads never move an entry.
         * Both the eviction order and the cache window depend on this.
         */
        private static final long serialVersionUID = 8762262393096186239L;

        /** SafeBitmap의 load factor 비율. 1.0 = 100% */
        private static final float LOAD_FACTOR = 1f;

        /** 최대 SafeBitmap의 수 */
        private int MAX_SAFEBITMAP_COUNT;

        /**
         * 생성자
         *
         * @param maxBitmapCount
         *            저장할 최대 bitmap 수
         */
        public MemoryCacheMap(int maxBitmapCount) {
            // initial capacity : 요구되는 최대 용량(capacity)을 설정한다.
            // load factor : capacity가 부족할 때 재할당되기 전까지 버틸 수 있는 capacity 사용 비율
            // ex) initial capacity 100 & load factor 0.7 = 70%
            // ex) initial capacity 100 & load factor 2.0 = 200%
            // accessOrder : Map 저장 순서 지정
            // true인 경우 최근 접근 순서(Least Recently Accessed, 가장 오랫동안 참조되지 않은
            // 것이 우선)
            // false인 경우 입력 순서(Insertion-Ordered, 먼저 입력된 것이 우선)
            super(maxBitmapCount, LOAD_FACTOR, false);
            MAX_SAFEBITMAP_COUNT = maxBitmapCount;
        }

        /**
         * map의 크기가 MAX_SAFEBITMAP_COUNT를 초과하는 경우 가장 먼저 추가된 데이터를 삭제한다.<br />
         *
         * 삭제될 eldest 객체의 SafeBitmap이 null이 아닌 경우 {@link BitmapCollector#sendDeath(SafeBitmap)} 를 호출해
         * 해당 SafeBitmap의 사용 종료를 알린다.<br />
         *
         * @param eldest 삭제될 {@link Map.Entry} 객체
         * @return boolean
         */
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, SafeBitmap> eldest) {
            boolean remove = false;

            // bitmap 해제는 즉시 하지 않고 메세지를 통해 지연시킵니다.
            if (MAX_SAFEBITMAP_COUNT < size()) {
                remove = true;

                SafeBitmap safeBitmap = eldest.getValue();
                if (null != safeBitmap) {
                    // collector에서 제거되므로 safeBitmap의 할당 해제를 알려줘야 합니다.
                    sendDeath(safeBitmap);
                }
            }

            return remove;
        }
    }

    /**
     * {@link ImageView}에 할당한 Bitmap 객체를 참조하기 위해 필요한 메타 정보
     */
    static class SafeBitmap {

        private static final int INVALID_ID = -1;

        private static final AtomicLong uniqueIdGen = new AtomicLong(0);

        /**
         * A null bitmap means either that the file was missing or that the bitmap has been
         * recycled. isEmpty reports both cases.
         */
        private volatile Bitmap bitmap = null;
        private volatile int referenceCount = 0;
        private volatile int lockCount = 0;

        private Set<ImageView> attachedImageViews = new HashSet<ImageView>();

        private int attachedGroupId = INVALID_ID;
        private int attachedActivityId = INVALID_ID;

        private boolean lifeCycleManaged = true;
        /**
         * Ids are process-wide and start at 1, so they never equal INVALID_ID. attach and equals
         * compare bitmaps by this id.
         */
        private final long uniqueId = uniqueIdGen.incrementAndGet();
        private final String path;

        SafeBitmap(String path, int maxSize) {
            File file = new File(path);
            if (true == file.exists()) {
                // The decode is capped at 1280. Scaling by maxSize is skipped when decodeFile
                // returns null, so the SafeBitmap stays empty.
                bitmap = ImageUtils.decodeFile(file, 1280);

                // maxSize가 지정된 경우 축소된 bitmap으로 교체한다.
                if (maxSize > 0 && null != bitmap) {
                    Bitmap scaledBitmap = ImageUtils.createScaledBitmap(bitmap, maxSize);
                    // When createScaledBitmap returns a new bitmap, the source is recycled so only
                    // one copy stays in memory.
                    if (!scaledBitmap.equals(bitmap)) {
                        if (!bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                    }
                    bitmap = scaledBitmap;
                }
                // source path 저장
                this.path = path;
            } else {
                // A null path marks a SafeBitmap for a missing file, which is also empty.
                this.path = null;
            }
        }

        SafeBitmap(String path) {
            this(path, 0);
        }

        /**
         * 고유 식별자를 반환한다.
         *
         * @return long 고유번호
         */
        /* package */long getId() {
            return uniqueId;
        }

        String getPath() {
            return path;
        }

        /**
         * 자신의 현 수명 주기 상태를 관리해야 되는지 설정.<br>
         * 
         * false로 설정하는 경우 death() 시 bitmap을 할당 해제하지 않는다.<br>
         * 
         * @param lifeCycleManaged
         *            상태 관리 여부를 나타낸다.
         */
        synchronized void setLifeCycleManaged(boolean lifeCycleManaged) {
            this.lifeCycleManaged = lifeCycleManaged;
        }

        synchronized void lockRecycle() {
            lockCount++;
        }

        synchronized void unlockRecycle() {
            lockCount--;
            // Unlock is clamped at 0, so extra unlocks cannot let a later lock be cancelled out in
            // advance.
            if (0 > lockCount) {
                lockCount = 0;
            }
        }

        synchronized boolean isLocked() {
            return 0 < lockCount;
        }

        synchronized int getLockCount() {
            return lockCount;
        }

        /**
         * 참조횟수를 증가시키고 bitmap을 참조합니다.<br />
         * class 내부에서는 동기화를 위해 getBitmap()을 사용합니다.
         *
         * @return bitmap
         */
        private synchronized Bitmap getBitmap() {
            if (null != bitmap) {
                increment();
            }

            return bitmap;
        }

        /**
         * bitmap의 사용횟수를 감소시키며, 0이되면 참조하던 bitmap을 할당해제합니다.
         */
        private synchronized boolean tryRecycle() {
            boolean recycled = false;
            decrement();
            // The reference count is decremented before the check. A single reference is released
            // and the bitmap recycled in one call when it reaches 0 and is unlocked.
            if (false == isReferenced() && false == isLocked()) {
                recycle();
                recycled = true;
            }
            return recycled;
        }

        /**
         * 참조와 잠금이 없는 경우에만 할당해제합니다.
         */
        private synchronized boolean tryRecycleIfNoReference() {
            boolean recycled = false;
            // The check is repeated inside tryRecycle after its decrement, which clamps at 0, so
            // an unreferenced and unlocked bitmap is recycled.
            if (false == isReferenced() && false == isLocked()) {
                recycled = tryRecycle();
            }
            return recycled;
        }

        /**
         * 참조하는 bitmap을 할당해제합니다.<br />
         * class 내부에서는 동기화를 위해 tryRecycle()을 사용합니다.
         */
        @RunOnUiThread
        private void recycle() {
            if (null != bitmap) {
                try {
                    // Only views whose tag still points to this bitmap are cleared. A view
                    // re-attached to another bitmap keeps its new image.
                    for (ImageView imageView : attachedImageViews) {
                        SafeBitmap oldBitmap = (SafeBitmap) imageView
                                        .getTag(R.id.image_safebitmap);
                        if (true == this.equals(oldBitmap)) {
                            imageView.setImageDrawable(null);
                            imageView.setTag(R.id.image_safebitmap, null);
                        }
                    }
                    attachedImageViews.clear();
                } catch (Exception e) {
                    // bitmap을 이미 recycled한 상태라서 setImage()할 때 예외를 종종 뿜는다.
                    Log.d(TAG, "recycle exception:" + e.getMessage());
                }

                // The bitmap is recycled after the views drop it, so no view draws a recycled
                // bitmap.
                bitmap.recycle();
                bitmap = null;
            }

            synchronized (this) {
                // Recycling resets both counters, which stops any stale lock or reference from
                // carrying over.
                referenceCount = 0;
                lockCount = 0;
            }
        }

        /**
         * 사용횟수를 증가시키지 않고 갖고 있는 bitmap을 반환한다.
         *
         * @return Bitmap
         */
        @Deprecated
        synchronized Bitmap peekBitmap() {
            return bitmap;
        }

        synchronized int getReferenceCount() {
            return referenceCount;
        }

        synchronized boolean isEmpty() {
            return null == bitmap;
        }

        @Override
        public boolean equals(Object o) {
            boolean equal = false;
            // 같은 클래스의 인스턴스인 경우
            if (o instanceof SafeBitmap) {
                // Equality is by unique id only. hashCode is not overridden.
                equal = (getId() == ((SafeBitmap) o).getId());
            }

            return equal;
        }

        private synchronized boolean isReferenced() {
            return 0 < referenceCount;
        }

        private synchronized void increment() {
            referenceCount++;
        }

        private synchronized void decrement() {
            referenceCount--;
            if (0 > referenceCount) {
                referenceCount = 0;
            }
        }

        /**
         * caller의 apply시 SafeBitmap을 참조하는 image view를 등록한다.
         * @param imageView
         */
        public void attachedImageView(ImageView imageView) {
            attachedImageViews.add(imageView);
        }

        /**
         * caller의 detach시 더 이상 SafeBitmap을 참조하지 않으므로 image view를 제거한다.
         * @param imageView
         */
        public void detachedImageView(ImageView imageView) {
            attachedImageViews.remove(imageView);
        }

        /**
         * 현재 SafeBitmap이 적용되어 있는 image view 전체를 반환한다.
         *
         * @return Set<ImageView>
         */
        public Set<ImageView> getAttachedImageView() {
            return attachedImageViews;
        }

        /**
         * attach시 현재 view groupId
         *
         * @param groupId
         */
        synchronized void attachedGroupId(int groupId) {
            attachedGroupId = groupId;
        }

        /**
         * view groupId detach시 groupId가 같다면 해당 groupId는 detach된다.
         *
         * @param groupId
         * @return boolean recycle
         */
        @RunOnUiThread
        synchronized boolean detachedGroupIdAndTryRecycle(int groupId) {
            boolean recycled = false;
            // 더이상 이 bitmap은 이 group에서 사용하지 않는다.
            if (attachedGroupId == groupId) {
                attachedGroupId = INVALID_ID;
            }

            // 아무데서도 쓰고 있지 않아요
            if ((INVALID_ID == attachedGroupId) && false == isLocked()) {
                recycle();
                recycled = true;
            }
            return recycled;
        }

        /**
         * attach시 현재 activity의 hashcode 값
         * @param activity
         */
        synchronized void implicitAttachedActivity(Activity activity) {
            if (null != activity) {
                // Activities are matched by hashCode, not by reference.
                int id = activity.hashCode();
                attachedActivityId = id;
            }
        }

        /**
         * activity detach시 attach된 activity와 같다면 detach하고, 잠금이 없으면 할당해제한다.
         *
         * @param activity
         * @return boolean recycle
         */
        @RunOnUiThread
        private synchronized boolean explicitDetachedActivityTryRecycle(Activity activity) {
            boolean recycled = false;
            if (null != activity) {
                int id = activity.hashCode();

                if (attachedActivityId == id) {
                    attachedActivityId = INVALID_ID;
                }

                // 아무데서도 쓰고 있지 않아요
                if ((INVALID_ID == attachedActivityId) && false == isLocked()) {
                    recycle();
                    recycled = true;
                }
            }
            return recycled;
        }

        /**
         * 수명 주기 관리 대상이라면 bitmap을 할당 해제하고 attach 정보를 초기화한다.
         */
        @RunOnUiThread
        /* package */synchronized void death() {
            if (lifeCycleManaged) {
                recycle();
                attachedGroupId = INVALID_ID;
                attachedActivityId = INVALID_ID;
            }
        }
    }
}
