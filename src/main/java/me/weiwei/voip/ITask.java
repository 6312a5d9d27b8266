package me.weiwei.voip;

/**
 * One piece of background work handed to ThreadPoolManager.addTask. The pool runs no code of its
 * own: a worker thread passes the task to the listener in front (CCPBaseActivity's
 * handleTaskBackGround), which tells tasks apart by their key.
 */
public class ITask {
	/**
	 * Set once, with no setter, so a task's key cannot change after addTask.
	 */
	private int key;

	public ITask(int key) {
		this.key = key;
	}

	public int getKey() {
		return key;
	}
}
