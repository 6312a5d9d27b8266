/*
 * Base for a one-shot server action: a subclass names the API path and handles the reply JSON.
 * invokeApi posts the path through the shared multi-task manager; on reply every listener gets the
 * "code" value (-100 if missing), then the listeners are cleared, the action drops itself from
 * commands under identifier, and finished receives the JSON. commands and identifier must be set
 * before the reply arrives.
 */
package util.misc;

import java.util.Dictionary;
import java.util.Vector;

import me.data.Common;

import util.network.HttpManager;
import util.network.HttpManagerListener;
import util.network.HttpResult;

public abstract class ActionBase {
	interface ActionListener {
		void finished(int result);
	}
	public Vector<ActionListener> listeners = new Vector<ActionListener>();
	public abstract String api();
	public abstract void finished(Object json, int mask);
	Dictionary<Long, ActionBase> commands;
	long identifier;
	public void invokeApi() {
		Common.GetSingletonsInstance().mMultiTaskManager.InvokePostApi(api(), null, new HttpManagerListener() {
			@Override
			public void httpUploadProgress(int current_pos, int total_size,
					AsyncTaskTransit transit) {
				
			}
			@Override
			public void httpDownloadProgress(int current_pos, int total_size,
					AsyncTaskTransit transit) {
				
			}

			@Override
			public void httpFinished(HttpManager queue, HttpResult httpResult,
					AsyncTaskTransit transit, int mask) {
				int result = JsonUtils.getInteger(httpResult.mJson, "code", -100);
				for (ActionListener listener : listeners) {
					listener.finished(result);
				}
				listeners.removeAllElements();
				commands.remove(identifier);
				commands = null;
				finished(httpResult.mJson, mask);
			}
		}, null, 0);
	}
}
