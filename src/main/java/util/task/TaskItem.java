package util.task;

public abstract class TaskItem {

    /**
     * Cleared by compelete and clean, so it must be set again before each run.
     */
    public TaskItemListener mListener;
    TaskQueue mTaskChain;
    int mTaskTag;
    int mTaskID;
    /**
     * Null or empty means the task is ready as soon as it is waiting.
     */
    int[] mPreTask;
    int mStatus;
    int last_error;

    public static final int WAIT = 0;
    public static final int DOING = 1;
    public static final int FINISH = 2;

    /** Start the task and return its task ID. This needs to be overridden when inheriting. */
    public abstract int DoTask();

    /** Cancel the task. You need to stop the task and clear all operations. */
    public abstract void CancelTask();

    /**
     * Must be called when the task ends; error is the result code
     * (1 marks the task as finished successfully).
     */
    public void compelete(int error) {
        // Recorded before notifying the queue, so listeners reached from ATaskFinished already see
        // it through getLastError.
        last_error = error;

        // The link is cleared after notifying, so a second call reaches no queue and only updates
        // last_error.
        if (mTaskChain != null) {
            mTaskChain.ATaskFinished(this, error);         //notify taskchain finished
            mTaskChain = null;
        }
        mListener = null;
    }

    /** Get the task ID while the task is executing; it is reset to 0 when the task ends. */
    public int getTaskID() {
        return mTaskID;
    }

    /** Get the bind value of a task to identify the task meaning. */
    public int getTaskTag() {
        return mTaskTag;
    }

    /** Get the task status. */
    public int getStatus() {
        return mStatus;
    }
    /** Get the task last error. */
    public int getLastError() {
        return last_error;
    }
}
