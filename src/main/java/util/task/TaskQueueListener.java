package util.task;

/**
 * Called at most once per run, on full success or the first failure.
 */
public interface TaskQueueListener {

    /** called when all tasks in the queue completed or a task failed. */
    public void taskQueueFinished(TaskQueue taskQueue, Object param);
}
