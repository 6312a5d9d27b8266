package util.misc;

public interface TimerListener {
	/**
	 * Called when the server-adjusted second changes, with the server time in ms.
	 */
	public void secondPass(long serverTime);
}
