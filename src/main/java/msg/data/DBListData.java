/*
 * Base for list data loaded through database tasks. Each refresh or get-more request becomes a
 * one-task TaskQueue holding a DBListTask made by the subclass, tagged 0 or 1, with this object as
 * its listener. When the task starts, buildTask lets the subclass set its query fields. When it
 * finishes, the task's mJson is kept as the refresh or get-more result, chosen by tag. Recycling
 * also calls DBServer.cleanupMemoery.
 */
package msg.data;

import me.data.ListData;

import msg.DBServer;
import msg.task.DBListTask;

import util.task.TaskItem;
import util.task.TaskItemListener;
import util.task.TaskQueue;

abstract public class DBListData extends ListData implements TaskItemListener
{
	@Override
	public void TaskWillStart(TaskItem command) 
	{
		buildTask((DBListTask)command);
	}

	@Override
	public void TaskDidFinished(TaskItem command) 
	{
		// tag 0 is the refresh task, tag 1 the get-more task
		if(command.getTaskTag()==0)
		{
			DBListTask request = (DBListTask)command;
			mRefreshJson = request.mJson;
		}
		else if(command.getTaskTag()==1)
		{
			DBListTask request = (DBListTask)command;
			mGetMoreJson = request.mJson;
		}	
	}
	protected abstract void buildTask(DBListTask task);
	protected abstract DBListTask createTask();
	@Override
    protected  TaskQueue GenRefreshTaskChain()
    {
    	TaskQueue ope = new TaskQueue(); 
    	DBListTask item = createTask();
    	ope.AddTask(0, item);
    	item.mListener = this;
    	return ope;
    }
    
    @Override
    protected TaskQueue GenGetMoreTaskChain()
    {
    	TaskQueue ope = new TaskQueue();    	
    	DBListTask item = createTask();
    	ope.AddTask(1, item);
    	item.mListener = this;    	
    	return ope;
    }
    @Override
	protected boolean MessageHandler(String action, int msg, int arg1, Object[] param)
	{
		// Every message is reported as handled, whatever the action.
		return true;
	}
	@Override
	public void recyle()
	{
		super.recyle();
		DBServer.cleanupMemoery();
	}
}
