package util.misc;

public interface TimerListener {
	/**
	 * Callback with a long value t.
	 */
	public void secondPass(long t);
}
