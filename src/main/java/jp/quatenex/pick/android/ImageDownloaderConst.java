/*
 * Queue indexes by priority, with 0 the highest; MAX_QUEUE_SIZE, 3, is the count and not an index.
 */
package jp.quatenex.pick.android;

public abstract class ImageDownloaderConst {

    public static final int TOP_PRIORTY_QUEUE_IDX = 0;
    public static final int MID_PRIORTY_QUEUE_IDX = 1;
    public static final int LOW_PRIORTY_QUEUE_IDX = 2;
    public static final int MAX_QUEUE_SIZE = 3;
}
