/*
 * Receives the progress and completion callbacks for requests queued on HttpManager, each with the
 * request's transit.
 */
package util.network;

import util.misc.AsyncTaskTransit;

public interface HttpManagerListener {
	void httpUploadProgress(int current_pos, int total_size, AsyncTaskTransit transit);
	void httpDownloadProgress(int current_pos, int total_size, AsyncTaskTransit transit);
	void httpFinished(HttpManager manager, HttpResult result, AsyncTaskTransit transit, int error_code);
}
