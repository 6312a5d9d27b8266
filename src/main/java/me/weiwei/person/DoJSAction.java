/*
 * Passes WebView JavaScript calls to a replaceable JSListener and ignores calls while no listener
 * is set. Only back and doAction carry @JavascriptInterface, so on API 17 and later publish can be
 * called from Java code alone.
 */
package me.weiwei.person;

import android.content.Context;
import android.webkit.JavascriptInterface;

public class DoJSAction {
	Context mContext;
	JSListener mListener;

	public DoJSAction(Context context, JSListener l) {
		mContext = context;
		mListener = l;
	}
	
	public void setJSListener(JSListener l)
	{
		mListener=l;
	}

	public void publish(String result) {
		if (mListener != null) {
			mListener.publish(result);
		}
	}

	@JavascriptInterface
	public void back() {
		if (mListener != null) {
			mListener.back();
		}
	}

	@JavascriptInterface
	public void doAction(String action) {
		if (mListener != null) {
			mListener.doAction(action);
		}
	}

	public interface JSListener {
		public void publish(String titleName);

		public void back();

		public void doAction(String param);
	}
}
