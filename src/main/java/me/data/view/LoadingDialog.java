package me.data.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import me.weiwei.R;

public class LoadingDialog extends Dialog {
	
	/**
	 * Not cancelable and without a cancel listener; the caller must dismiss it.
	 */
	public static LoadingDialog createLoadingDialog(Context context) {
		LoadingDialog waittingAlert = new LoadingDialog(context, R.style.WaitingAlertDialog);
		waittingAlert.setTitle("");
		waittingAlert.setContentView(R.layout.dialog_loading);
		waittingAlert.setCancelable(false);
		waittingAlert.setOnCancelListener(null);
		waittingAlert.getWindow().getAttributes().gravity =Gravity.CENTER;
		WindowManager.LayoutParams lp = waittingAlert.getWindow().getAttributes();
		lp.dimAmount=0.2f;
		waittingAlert.getWindow().setAttributes(lp);
		return waittingAlert;
	}
	
	public static LoadingDialog createLoadingDialog(Context context, DialogInterface.OnCancelListener l) {
		LoadingDialog waittingAlert = new LoadingDialog(context, R.style.WaitingAlertDialog);
		waittingAlert.setTitle("");
		waittingAlert.setContentView(R.layout.dialog_loading);
		waittingAlert.setCancelable(false);
		// Back key cannot cancel it, but the setting to cancel on an outside touch is on, so the
		// listener can still fire.
		waittingAlert.setCanceledOnTouchOutside(true);
		waittingAlert.setOnCancelListener(l);
		waittingAlert.getWindow().getAttributes().gravity =Gravity.CENTER;
		WindowManager.LayoutParams lp = waittingAlert.getWindow().getAttributes();
		lp.dimAmount=0.2f;
		waittingAlert.getWindow().setAttributes(lp);
		return waittingAlert;
	}
	

	private LoadingDialog(Context context) {
		super(context);
	}

	private LoadingDialog(Context context, int theme) {
		super(context, theme);
	}

	public void setLoadingText(String message){
		// Null or empty text leaves the label as it is rather than hiding it.
		if (message!=null && message.length()>0) {
			findViewById(R.id.view152).setVisibility(View.VISIBLE);
			TextView txt = (TextView)findViewById(R.id.view152);
	        txt.setText(message);
		}
	}
	
	/**
	 * Left empty so focus changes do not reach the base Dialog handling.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	}

	/**
	 * Display a modal loading dialog box with an optional user specified text message.
	 * 
	 * @param context
	 *            The parent {@link Context} that this dialog will execute in.
	 * @param message
	 *            A {@link CharSequence} that will be displayed to the user
	 *            inside the dialog
	 * @param cancelable whether the dialog can be cancelled
	 * @param cancelListener callback invoked when the dialog is cancelled
	 * @return A new {@link LoadingDialog} that the caller can use
	 *         to call {@link #dismiss()} when the operation is done.
	 */
	public static LoadingDialog show(Context context,
			CharSequence message, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		LoadingDialog dialog = new LoadingDialog(context, R.style.WaitingAlertDialog);
		dialog.setTitle("");
		dialog.setContentView(R.layout.dialog_loading);
		// The message view is hidden when there is no text, leaving only the loading indicator.
		if(message == null || message.length() == 0)
			dialog.findViewById(R.id.view152).setVisibility(View.GONE);
		else {
			TextView txt = (TextView)dialog.findViewById(R.id.view152);
			txt.setText(message);
		}
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);
		dialog.getWindow().getAttributes().gravity =Gravity.CENTER;
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.dimAmount=0.2f;
		dialog.getWindow().setAttributes(lp);
		dialog.show();
		return dialog;
	}
}
