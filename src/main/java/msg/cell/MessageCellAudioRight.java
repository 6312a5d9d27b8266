/*
 * Right-side audio message row: MessageCellRight fills the views, and this class only inflates the
 * audio layout.
 */
package msg.cell;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.weiwei.R;

public class MessageCellAudioRight extends MessageCellRight {

	@Override
	protected View loadContentView(ViewGroup parent) {
		return LayoutInflater.from(parent.getContext()).inflate(
				R.layout.cell_message_session_audio_right, null);
	}

}
