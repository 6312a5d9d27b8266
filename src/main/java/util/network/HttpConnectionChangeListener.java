package util.network;

/**
 * A callback for a change in an HttpManager's connection, carrying the manager's new state, one
 * of HttpManager.HTTP_MANAGER_STATE_*.
 */
public interface HttpConnectionChangeListener {
	void HttpConnectionChange(HttpManager manager, int state);
}
