/*
 * Single-method callback reporting a selected position; EmotionPanel uses it to move its page
 * dots.
 */
package msg.view;

public interface DotViewCallback {
    void selected(int pos);
}
