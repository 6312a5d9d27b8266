/*
 * Shows the delivery state of one message as a single inflated child that setStatu rebuilds on
 * each call. A negative message id picks between a sending and a failed layout by asking
 * Engine.IsConnection, whatever the status. Otherwise the status picks a text label.
 */
package msg.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import me.weiwei.R;

import msg.Engine;
import msg.db.Message;

public class MessageStatusView extends FrameLayout {

	public MessageStatusView(Context context) {
		super(context);
		init();
	}

	public MessageStatusView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MessageStatusView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init();
	}

	private void init() {
		setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void setStatu(int status, long message_id) {
		// Old children are removed first, so repeated calls never stack views.
		removeAllViews();
		createStatuView(status, message_id);
	}

	private void createStatuView(int status, long message_id) {
		View view = null;
		// The status is not consulted on this branch.
		if ( message_id < 0) {
			if (Engine.IsConnection(message_id)) {
				view = LayoutInflater.from(getContext()).inflate(R.layout.message_status_sending, null);
				addView(view);
			} else {
				view = LayoutInflater.from(getContext()).inflate(R.layout.message_status_fail, null);
				addView(view);
			}
		} else {
			
			switch (status) {
			case Message.STATUS_NORMAL:
			// NORMAL and SENDED share one label and READED gets another. Any other status leaves
			// the view empty.
			case Message.STATUS_SENDED:
			{
				TextView txt_statu = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.message_status_normal, null);
				txt_statu.setText("送达");
				view = txt_statu;
			}
				break;
			case Message.STATUS_READED:
			{
				TextView txt_statu = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.message_status_normal, null);
				txt_statu.setText("已读");
				view = txt_statu;
			}
				break;
			default:
				break;
			}

			if (view != null) {
				addView(view);
			}
		}
	}
}
