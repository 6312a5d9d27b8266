/*
 * Shows a toast built from a vertical layout: a success or failure icon above centered white text,
 * sized from dimension resources and centered vertically on screen. It uses the application
 * context, so it needs no activity. isOk picks the icon and isLongToast picks the duration.
 */
package util.misc;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import me.app.MyApplication;
import me.weiwei.R;

public class CustomToast {

	public static void showToast(final String hintInfo, boolean isOk, boolean isLongToast) {
		Context wrapper = MyApplication.getInstance();
		ImageView ivIcon = new ImageView(wrapper);
		TextView tvText = new TextView(wrapper);
		LinearLayout layout = new LinearLayout(wrapper);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundResource(R.drawable.loading_dialog_bg);
		layout.setMinimumHeight(MyApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.toast_min_height));
		layout.setMinimumWidth(MyApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.toast_min_width));
		tvText.setPadding(MyApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.toast_text_padding), 0, MyApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.toast_text_padding), 0);
		tvText.setText(hintInfo);
		tvText.setMaxWidth(MyApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.toast_text_width));
		tvText.setTextColor(Color.WHITE);
		tvText.setGravity(Gravity.CENTER_HORIZONTAL);
		Toast toast = null;
		if (isLongToast) {
			// makeText only supplies the duration here; setView below replaces its default view
			// with the custom layout.
			toast = Toast.makeText(wrapper, tvText.getText(), Toast.LENGTH_LONG);
		} else {
			toast = Toast.makeText(wrapper, tvText.getText(), Toast.LENGTH_SHORT);
		}
		if (isOk) {
			ivIcon.setImageResource(R.drawable.toast_succeed);
		} else {
			ivIcon.setImageResource(R.drawable.toast_fail);
		}
		layout.addView(ivIcon);
		layout.addView(tvText);
		toast.setView(layout);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		// Like any Toast, this must be called on a thread that has a Looper.
		toast.show();
	}
}
