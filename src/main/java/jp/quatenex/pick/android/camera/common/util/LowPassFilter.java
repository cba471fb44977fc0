/*
 * Smooths a stream of ints with a moving average over a fixed-size ring buffer. Each input
 * overwrites the oldest slot and the mean of the whole buffer is returned, so until the buffer has
 * filled, the starting values still weigh in.
 */
package jp.quatenex.pick.android.camera.common.util;

public class LowPassFilter {

    final static int DEFAULT_NORMALIZE_BUFFER_SIZE = 10;

    int normalizeIndex = 0;
    /**
     * Buffer length, assigned by init. The zero-length array from the field initializer is always
     * replaced before normalize can run.
     */
    int NORMALIZE_BUFFER_SIZE = 0;
    int[] normalizeBuffer = new int[NORMALIZE_BUFFER_SIZE];

    public LowPassFilter() {
        init(DEFAULT_NORMALIZE_BUFFER_SIZE, 0);
    }

    public LowPassFilter(int normalizeBufferSize) {
        init(normalizeBufferSize, 0);
    }

    public LowPassFilter(int normalizeBufferSize, int initValue){
        init(normalizeBufferSize, initValue);
    }

    /**
     * Example: size 3 and initValue 0 give the buffer [0,0,0] with the write index at 0.
     */
    private void init(int normalizeBufferSize, int initValue) {
        this.normalizeIndex = 0;
        this.NORMALIZE_BUFFER_SIZE = normalizeBufferSize;
        this.normalizeBuffer = new int[NORMALIZE_BUFFER_SIZE];

        for (int i = 0; i < NORMALIZE_BUFFER_SIZE; i++) {
            this.normalizeBuffer[i] = initValue;
        }
    }

    public int normalize(int inputData) {

        // Wraps the write index so the buffer is reused as a ring.
        if (normalizeIndex >= NORMALIZE_BUFFER_SIZE) {
            normalizeIndex = 0;
        }

        normalizeBuffer[normalizeIndex++] = inputData;

        int totaled = 0;
        for (int data : normalizeBuffer) {
            totaled += data;
        }

        // Integer division truncates. For example, with size 3 starting from [0,0,0], inputs 3 and
        // then 6 give [3,0,0] → 1, then [3,6,0] → 3.
        int averaged = totaled / NORMALIZE_BUFFER_SIZE;

        return averaged;
    }

}
