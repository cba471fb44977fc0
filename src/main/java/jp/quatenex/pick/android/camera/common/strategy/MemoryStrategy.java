/*
 * Chooses one memory tier for the process when the enum loads, by comparing Runtime.maxMemory
 * against each constant's byte limit in declaration order. The chosen constant, kept in the static
 * strategy field, supplies feature switches, thumbnail and undo sizes and cache capacities.
 * LARGE_MEMORY overrides both cache sizes to scale with the heap, while the other tiers use fixed
 * capacities. Each constant also holds a mutable low-device beauty switch that persists for the
 * life of the process.
 */
package jp.quatenex.pick.android.camera.common.strategy;

// base on APP Memory.
public enum MemoryStrategy {
    /**
     * Limits are bytes of maximum heap: LOW_MEMORY covers heaps below 45 MB (47185920 bytes),
     * HIGH_MEMORY those below 109 MB.
     */
    LOW_MEMORY(45 * 1024 * 1024, false, false, false, false, 20, true, 50, false),
    HIGH_MEMORY(109 * 1024 * 1024, true, false, false, true, 20, true, 50, false),
    LARGE_MEMORY(Long.MAX_VALUE, true, true, true, true, 100, false, 100, true) {
        @Override
        public int getDefaultImageMemoryCacheSize(boolean needToShrink) {
            Runtime rt = Runtime.getRuntime();
            // Maximum heap in megabytes, used as the capacity regardless of needToShrink; a 256 MB
            // heap gives 256.
            int chunkSize = (int) (rt.maxMemory() / 1024 / 1024);
            return chunkSize;
        }

        @Override
        public int getBigImageMemoryCacheSize() {
            Runtime rt = Runtime.getRuntime();
            // One sixty-fourth of the heap in megabytes; a 256 MB heap gives 4, and a heap under
            // 64 MB would give 0.
            int chunkSize = (int) (rt.maxMemory() / 1024 / 1024 / 64);
            return chunkSize;
        }
    }, ;

    static final int DEFAULT_CACHE_CAPACITY = 60;
    static final int DEFAULT_CACHE_CAPACITY_WHEN_NEED_TO_MINIMIZE = 15;
    static final int BIG_IMAGE_HARD_CACHE_CAPACITY = 1;

    /**
     * Assigned once by build in the static initializer; the tiers below read nothing from it.
     */
    public static MemoryStrategy strategy;

    static {
        build();
    }

    static void build() {
        Runtime rt = Runtime.getRuntime();
        long max = rt.maxMemory();
        // Takes the first tier whose limit exceeds the heap, so order matters: a 64 MB heap skips
        // LOW_MEMORY (45 MB) and lands on HIGH_MEMORY (109 MB).
        for (MemoryStrategy s : MemoryStrategy.values()) {
            if (max < s.limit) {
                strategy = s;
                return;
            }
        }
        // Reached only when maxMemory equals Long.MAX_VALUE, which not even LARGE_MEMORY's limit
        // exceeds.
        strategy = LARGE_MEMORY;
    }

    public static boolean isLowMemoryDevice() {
        return LOW_MEMORY.equals(strategy);
    }

    private final long limit;
    private final boolean highAvailableAtDecorated;
    private final boolean highestAvailableAtOriginal;
    private boolean liveModeAvailable;
    private boolean cameraGalleryEnabled;
    private final int maxPreviewThumbnailSize;
    private final boolean needToKillDecoFlag;
    private final int beautyUndoSize;
    private final boolean ableToBeautifyWithFx;
    /**
     * Toggled by emulateLowDeviceBeauty; while true, ableToBeautifyWithFx reports false whatever
     * the tier allows.
     */
    private boolean enableLowDeviceBeauty = false;

    MemoryStrategy(long limit, boolean highAvailableAtDecorated, boolean highestAvailableAtOriginal,
            boolean liveModeAvailable, boolean cameraGalleryEnabled, int maxPreviewThumbnailSize,
            boolean needToKillDecoFlag, int beautyUndoSize, boolean ableToBeautifyWithFx) {
        this.limit = limit;
        this.highAvailableAtDecorated = highAvailableAtDecorated;
        this.highestAvailableAtOriginal = highestAvailableAtOriginal;
        this.cameraGalleryEnabled = cameraGalleryEnabled;
        this.liveModeAvailable = liveModeAvailable;
        this.cameraGalleryEnabled = cameraGalleryEnabled;
        this.maxPreviewThumbnailSize = maxPreviewThumbnailSize;
        this.needToKillDecoFlag = needToKillDecoFlag;
        this.beautyUndoSize = beautyUndoSize;
        this.ableToBeautifyWithFx = ableToBeautifyWithFx;
    }

    public boolean getNeedToKillDecoFlag() {
        return needToKillDecoFlag;
    }

    public int getMaxPreviewThumbnailSize() {
        return maxPreviewThumbnailSize;
    }

    public boolean isHighAvailableAtDecorated() {
        return highAvailableAtDecorated;
    }

    public boolean isHighestAvailableAtOriginal() {
        return highestAvailableAtOriginal;
    }

    public boolean ableToBeautifyWithFx() {
        return !enableLowDeviceBeauty && ableToBeautifyWithFx;
    }

    public boolean emulateLowDeviceBeauty() {
        // Each call flips the flag on the constant it is called on, so two calls return to the
        // starting state.
        enableLowDeviceBeauty = !enableLowDeviceBeauty; // 시뮬레이트 여부를 반전시키고
        return enableLowDeviceBeauty;
    }

    public boolean isLiveModeAvailable() {
        return liveModeAvailable;
    }

    public boolean isCameraGalleryEnabled() {
        return cameraGalleryEnabled;
    }

    // ImageMemoryCache Size
    public int getDefaultImageMemoryCacheSize(boolean needToShrink) {
        // Non-LARGE tiers use 15 when shrinking is requested and 60 otherwise.
        return needToShrink ? DEFAULT_CACHE_CAPACITY_WHEN_NEED_TO_MINIMIZE : DEFAULT_CACHE_CAPACITY;
    }

    public int getBigImageMemoryCacheSize() {
        return BIG_IMAGE_HARD_CACHE_CAPACITY;
    }

    public int getBeautyUndoSize() {
        return beautyUndoSize;
    }
}
