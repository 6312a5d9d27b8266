/*
 * Base for list-reading tasks. A subclass fills contents and may set hasmore and stamp in DoingDB.
 * DBDone then builds mJson as {code, result: {more, list, stamp}}: code is 1 on success and 0
 * otherwise, list holds contents in order, and stamp is included only when it is positive.
 */
package msg.task;

import java.util.ArrayList;

import util.misc.JsonUtils;

abstract public class DBListTask extends DBTask
{
	public int num;
	public long timestamp;
	public boolean hasmore;
	
	public Object mJson;
			
	public void DBDone(boolean succ)
	{
		mJson = JsonUtils.New(false);
		Object result = JsonUtils.New(false);
		JsonUtils.setInteger(mJson, "code", succ ? 1 : 0);
		JsonUtils.setObject( mJson, "result", result );
		JsonUtils.setInteger( result, "more", hasmore ? 1 : 0 );
		Object _list = JsonUtils.New( true );
		int len = contents.size();
		for( int i=0;i<len;++i ) {
			JsonUtils.add(contents.get(i), _list);
		}
		JsonUtils.setObject(result, "list", _list);
		if( stamp > 0 ) {
			JsonUtils.setLong( result, "stamp", stamp );
		}
	}
	
	protected ArrayList<Object> contents = new ArrayList<Object>();
	protected long stamp;
}
