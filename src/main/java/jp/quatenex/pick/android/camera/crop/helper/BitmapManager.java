package jp.quatenex.pick.android.camera.crop.helper;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Keeps track of the threads that decode bitmaps for a screen, so that the screen can cancel
 * them when it leaves the foreground.
 */
public class BitmapManager {

	private static final BitmapManager INSTANCE = new BitmapManager();

	/**
	 * The decoding threads of one screen (weakly held).
	 */
	public static class ThreadSet implements Iterable<Thread> {
		/**
		 * Weak keys let finished threads be collected; newSetFromMap turns the map into a set.
		 */
		private final Set<Thread> threads = Collections.newSetFromMap(new WeakHashMap<Thread, Boolean>());

		@Override
		public synchronized Iterator<Thread> iterator() {
			return threads.iterator();
		}
	}

	public static BitmapManager instance() {
		return INSTANCE;
	}

	public synchronized void cancelThreadDecoding(ThreadSet threads) {
		// Iterates under the ThreadSet's own monitor, the same lock that its iterator() takes.
		synchronized (threads) {
			for (Thread thread : threads) {
				// An interrupt only signals; decoding stops only where the thread checks for it.
				thread.interrupt();
			}
		}
	}
}
