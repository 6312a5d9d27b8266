package me.weiwei.voip;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Process-wide pool of worker threads for the call screens. Each task added is handed, on a
 * worker thread, to the listener set at the moment it runs; while no listener is set (the screen
 * is paused) the task is dropped.
 */
public class ThreadPoolManager {
	/**
	 * At most three tasks run at a time; more wait in the executor's unbounded queue.
	 */
	private static final int POOL_SIZE = 3;

	private static ThreadPoolManager sInstance = null;

	private ExecutorService mExecutor;
	/**
	 * volatile so worker threads see a listener set or cleared on another thread without locking.
	 */
	private volatile OnTaskDoingLinstener mListener;

	public interface OnTaskDoingLinstener {
		void doTaskBackGround(ITask iTask);
	}

	private ThreadPoolManager() {
		// Daemon threads, so an idle pool never keeps the process alive.
		mExecutor = Executors.newFixedThreadPool(POOL_SIZE, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "ThreadPoolManager");
				t.setDaemon(true);
				return t;
			}
		});
	}

	/**
	 * synchronized so two first callers cannot create two pools.
	 */
	public static synchronized ThreadPoolManager getInstance() {
		if (sInstance == null) {
			sInstance = new ThreadPoolManager();
		}
		return sInstance;
	}

	/**
	 * Only one listener is kept; a screen sets itself when it starts and null when it pauses.
	 */
	public void setOnTaskDoingLinstener(OnTaskDoingLinstener l) {
		mListener = l;
	}

	public void addTask(final ITask iTask) {
		if (iTask == null) {
			return;
		}
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// Read once, so a listener cleared after the null check cannot then be called as
				// null.
				OnTaskDoingLinstener l = mListener;
				if (l != null) {
					l.doTaskBackGround(iTask);
				}
			}
		});
	}
}
