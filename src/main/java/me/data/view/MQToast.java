/*
 * Text view that shows a message and hides itself after 2500 ms, or shows text with no timeout.
 */
package me.data.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class MQToast extends TextView {

    public MQToast(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MQToast(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MQToast(Context context) {
        super(context);
    }
    
    private Runnable mDisappear;
    
    public void setMessage(CharSequence msg) {
        setText(msg);
        setVisibility(View.VISIBLE);

        if (mDisappear == null) {
            mDisappear = new Runnable() {
                @Override
                public void run() {
                    setVisibility(View.GONE);
                }
            };
        }
        // Earlier posts are not removed, so a quick second message is hidden when the first call's
        // delay runs out.
        postDelayed(mDisappear, 2500);
    }
    
    public void setMessage(int resId) {
        setMessage(getContext().getResources().getText(resId));
    }

    public void setTextMsg(String str){
    	// No hide is posted here, but one still pending from setMessage will hide this text.
    	setVisibility(View.VISIBLE);
    	setText(str);
    }
}
