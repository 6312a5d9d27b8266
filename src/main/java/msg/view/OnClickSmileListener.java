package msg.view;

import android.util.Log;
import android.view.KeyEvent;

/**
 * Turns emotion panel taps into edits of the chat input.
 */
final class OnClickSmileListener implements EmotionPanel.IonClickSmile {

	private static final String TAG = OnClickSmileListener.class.getName();
	private ChatBottom chatFooter = null;

	OnClickSmileListener(ChatBottom chatBottomFooter) {
		chatFooter = chatBottomFooter;
	}

	public final void onClickSmile(final int emotion_type, final int itemId, final String md5) {
		final MyEditText iv = ChatBottom.getEditText(chatFooter);
		switch (emotion_type) {
		// Type 0 inserts the smile name in brackets and type 1 inserts the raw emoji. A bad index
		// or missing list is logged instead of thrown.
		case 0:
			try {
				iv.addChar("[" + SmileArray.getSmiles().get(itemId) + "]");
			} catch (final Exception e) {
				Log.e(TAG, "", e);
			}
			break;
		case 1:
			try {
				iv.addChar(SmileArray.getEmoji().get(itemId));
			} catch (final Exception e) {
				Log.e(TAG, "", e);
			}
			break;
		// Type 4 sends a delete key as a down and up pair, through the input connection, or
		// straight to the edit text while no input method has attached.
		case 4:
			if (iv.getInputConnection() == null) {
				iv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
				iv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
				break;
			}
			iv.getInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
			iv.getInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
			break;
		default:
			break;
		}
	}

}
