/*
 * List data for the main table, whose tasks are DBMainListTask instances that need no setup before
 * they start.
 */
package msg.data;

import msg.task.DBListTask;
import msg.task.DBMainListTask;

public class MainListData extends DBListData
{
	
	protected DBListTask createTask()
	{
		return new DBMainListTask();		
	}
	@Override
	protected void buildTask(DBListTask task) {
	}
}
