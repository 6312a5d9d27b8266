package msg.view;

/**
 * Gets the new page index together with the total page count.
 */
public interface PageChangeListener {
    public abstract void onPageChanged(int page, int totalPage);
}
