/*
 * TaskQueue notifies this before starting a task and after a running task completes.
 */
package util.task;

public interface TaskItemListener {

    public void TaskWillStart(TaskItem task);
    public void TaskDidFinished(TaskItem task);
}
