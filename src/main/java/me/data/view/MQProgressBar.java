/*
 * Image view whose frame animation runs only while it is visible.
 */
package me.data.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

//Progressbar
public class MQProgressBar extends ImageView {

	private AnimationDrawable mDrawable;

    public MQProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MQProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MQProgressBar(Context context) {
        super(context);
    }
    
    @Override
    public void setVisibility(int visibility) {
    	super.setVisibility(visibility);
    	
    	// The drawable is read once and cached, so it must be an AnimationDrawable or null when
    	// visibility first changes; a drawable set later is not picked up.
    	if (mDrawable == null) {
    		mDrawable = (AnimationDrawable) this.getDrawable();
    	}
    	
    	if (mDrawable != null) {
    		if (visibility == VISIBLE) {
    			mDrawable.start();
    		} else {
    			mDrawable.stop();
    		}
    	}
    }
}
