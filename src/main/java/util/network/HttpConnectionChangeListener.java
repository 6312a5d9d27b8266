package util.network;

/**
 * A callback for a change in an HttpManager's connection, carrying one int argument.
 */
public interface HttpConnectionChangeListener {
	void HttpConnectionChange(HttpManager queue, int arg0);
}
