package jp.quatenex.pick.android.imagefactory.provider.pool;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 미리 생성해 둔 인스턴스를 보관하는 풀입니다.
 *
 * @param <T> 풀에 보관하는 타입
 */
public abstract class Chunk<T> {
    private ConcurrentLinkedQueue<T> pool;

    public Chunk() {
        prepare();
    }

    /**
     * 풀에 남은 인스턴스가 chunk 크기의 1/3 보다 적으면 chunk 크기만큼 새로 생성해 채웁니다.
     */
    public void prepare() {
        int chunkSize = getChunkSize();

        // A size of zero or less leaves the pool null, so get() always creates new instances.
        if (0 < chunkSize) {
            if (null == pool) {
                pool = new ConcurrentLinkedQueue<T>();
            }

            // Refill threshold uses integer division: with chunk size 9 a refill of 9 happens only
            // below 3 left; with size 2 the threshold is 0, so no refill occurs after the first.
            if (pool.size() < chunkSize / 3) {
                for (int i = 0; i < chunkSize; i++) {
                    pool.add(newInstance());
                }
            }
        }
    }

    /**
     * @return 풀에서 꺼낸 인스턴스. 풀이 비어 있으면 새로 생성한다.
     */
    public T get() {
        T instance = null;
        if (null == pool) {
            instance = newInstance();
        } else {
            // An empty queue falls through to a fresh instance, so get() never returns null unless
            // newInstance() does.
            instance = pool.poll();
            if (null == instance) {
                instance = newInstance();
            }
        }

        return instance;
    }

    public abstract int getChunkSize();

    public abstract T newInstance();

    public int size() {
        return null == pool ? 0 : pool.size();
    }
}
