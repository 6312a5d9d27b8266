package util.task;

import java.util.Iterator;
import java.util.Vector;

public class TaskQueue {
    /**
     * This class runs task items in order of their dependencies. A task item
     * is started as soon as all of its pre-tasks have finished.
     *
     * Call Sample:
     * 1, set up a task listener
     * 2, adding a task does not really start working,
     *    it only registers the task and its dependencies
     * Via three parameters, task tag, work items, pre-task
     * 3, start or stop tasks
     * 4, work items must be taken to completion (item.compelete(error))
     */

    private boolean m_bStart;
    private Object mParam;
    private int mError;
    Vector<TaskItem> mTasks = new Vector<TaskItem>();
    public TaskQueueListener mListener;          //listen for all tasks callback

    /**
     * The status is set to WAIT before the listener runs, so TaskDidFinished never sees FINISH
     * even on success.
     */
    void ATaskFinished(TaskItem task, int error) {
        task.mTaskID = 0;
        mError = error;
        task.mTaskChain = null;

        if (task.mStatus == TaskItem.DOING) {
            //if a task is being doing.

            task.mStatus = TaskItem.WAIT;       //change task status to wait
            if (task.mListener != null) {
                task.mListener.TaskDidFinished(task);       //tell the task item corresponding listener
            }
            // Only an error code of 1 counts as success; any other value, including 0, fails the
            // whole queue.
            if (error == 1) {
                task.mStatus = TaskItem.FINISH;
            }
            if (task.mStatus == TaskItem.FINISH) {
                //task has completed, continue check the waiting task
                update();
            } else {
                //task finished failure.
                cancel();
                // On failure the queue listener is still told, but cancel has already cleared
                // mParam, so param arrives as null.
                if (mListener != null) {
                    mListener.taskQueueFinished(this, mParam);
                }
            }
        } else {
            // task finished while it was not running.

            task.mStatus = TaskItem.WAIT;
            if (error == 1) {
                task.mStatus = TaskItem.FINISH;
            }
            // A failure reported by a task that was not running only cancels the queue while it is
            // started.
            if (task.mStatus != TaskItem.FINISH && m_bStart) {
                //task finished failure.
                cancel();
                if (mListener != null) {
                    mListener.taskQueueFinished(this, mParam);
                }
            }
        }
    }

    /**
     * add an task, task should inherit the class TaskItem and override its function DoTask()
     *
     * @param task_tag
     *            :The bind value of a task to identify the task meaning.
     * @param ope
     *            :Task.
     * @param pre
     *            :Tags of the tasks that must finish before this task starts.
     */
    public void AddTask(int task_tag, TaskItem ope, int... pre) {
        if (ope != null) {
            ope.mTaskChain = this;
            ope.mPreTask = pre;
            ope.mTaskTag = task_tag;
            ope.mStatus = TaskItem.WAIT;

            // Tags are not checked for duplicates; status lookups use the first task with a tag.
            mTasks.addElement(ope);

            // Adding to a running queue may start the new task and others at once, inside this
            // call.
            if (m_bStart == true) {
                update();
            }
        }
    }

    /** Call to start the task. Start worker tasks that are ready to start. */
    public void start(Object param) {
        if (m_bStart == false) {
            m_bStart = true;
            mParam = param;

            update();
        }
    }

    /**
     * Call to cancel tasks. Immediately cancel a worker task being executed.
     */
    public void cancel() {
        if (m_bStart == true) {
            m_bStart = false;
            mParam = null;

            for (TaskItem item : mTasks) {
                if (item.mStatus == TaskItem.DOING) {
                    item.mStatus = TaskItem.WAIT;
                    item.CancelTask();
                    // Tasks that were running go back to WAIT, so a later start runs them again;
                    // finished tasks keep FINISH and are skipped.
                    item.mTaskID = 0;
                    item.mTaskChain = null;
                }
            }
        }
    }

    /**
     * Call to stop tasks. Immediately cancel all worker tasks and remove them
     * from the queue.
     */
    public void clean() {
        // Cancels first, so running tasks are already WAIT and the loop below only clears links.
        cancel();

        for (TaskItem item : mTasks) {
            if (item.mStatus == TaskItem.DOING) { // If the implementation of a
                // task, the cancellation
                item.CancelTask();
                item.mTaskID = 0;
            }
            item.mListener = null;
            item.mTaskChain = null;
            item.mPreTask = null;
        }

        mTasks.removeAllElements();

        mListener = null;
    }

    /**
     * Task completion can call back into update while this loop is running, so a task that
     * completes inside DoTask starts its successors from a nested call.
     */
    void update() {
        //start all tasks whose dependencies have finished
        for (TaskItem ope : mTasks) {
            if (m_bStart && check(ope)) {
                ope.mStatus = TaskItem.DOING;
                ope.mTaskChain = this;
                if (ope.mListener != null) {
                    ope.mListener.TaskWillStart(ope);
                }
                // The returned ID is only stored here, after DoTask returns; completion inside
                // DoTask resets it to 0 first and it is then overwritten.
                ope.mTaskID = ope.DoTask();
            }
        }

        boolean bCompelete = true;
        for (TaskItem ope : mTasks) {
            if (ope.mStatus != TaskItem.FINISH) {
                bCompelete = false;
                break;
            }
        }

        // An empty queue counts as complete, so starting it reports finished at once.
        if (bCompelete && m_bStart) {           //check if all tasks finished.
            m_bStart = false;

            if (mListener != null) {
                mListener.taskQueueFinished(this, mParam);
            }
            mParam = null;
        }
    }

    boolean check(TaskItem bindope) {

        if (bindope.mStatus == TaskItem.WAIT) {
            int count = 0;
            if (bindope.mPreTask != null) {
                count = bindope.mPreTask.length;
            }

            for (int idx = 0; idx < count; ++idx) {
                // A prerequisite tag that matches no task reads as WAIT, so the dependent task
                // never starts.
                if (status(bindope.mPreTask[idx]) != TaskItem.FINISH) {
                    return false;
                }
            }
            return true;
        }

        return false;
    }

    /** Status of the task with the given tag, WAIT if there is none. */
    int status(int task_tag) {
        for (TaskItem ope : mTasks) {
            if (ope.mTaskTag == task_tag) {
                return ope.mStatus;
            }
        }
        return TaskItem.WAIT;
    }

    /** get the last run error. */
    public int GetError() {
        return mError;
    }
}
