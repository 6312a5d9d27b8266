package msg.view;

/**
 * Gets the width and height that MyFlipper is measured with (its size listener).
 */
public interface PageChangeListener {
    public abstract void onSizeChanged(int width, int height);
}
