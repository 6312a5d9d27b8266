/*
 * Left-side text message row; MessageCellLeft binds the data, and this class only supplies the
 * text layout.
 */
package msg.cell;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.weiwei.R;

public class MessageCellTextLeft extends MessageCellLeft {
	@Override
	protected View loadContentView(ViewGroup parent) {
		return LayoutInflater.from(parent.getContext()).inflate(
				R.layout.cell_message_session_text_left, null);
	}
}
