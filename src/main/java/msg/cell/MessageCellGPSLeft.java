/*
 * Left-side location message row; the binding comes from MessageCellLeft, and this class only
 * inflates its layout.
 */
package msg.cell;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.weiwei.R;

public class MessageCellGPSLeft extends MessageCellLeft {

	@Override
	protected View loadContentView(ViewGroup parent) {
		return LayoutInflater.from(parent.getContext()).inflate(
				R.layout.cell_message_session_gps_left, null);
	}

}
