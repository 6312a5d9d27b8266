/*
 * Badge made of a button image with a message count over it, fed by the shared MessageNumber
 * object. alloc retains the object and registers as listener, and dealloc undoes both. dealloc
 * must follow a matching alloc, since it uses mData directly. Each data event rewrites the count
 * and restarts a blink.
 */
package me.data.view;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import me.data.Common;
import me.data.Data;
import me.data.DataListener;
import me.data.MessageNumber;
import me.weiwei.R;

public class MessageBadgeView extends FrameLayout implements DataListener{
  MessageNumber mData;
  TextView textView;
  public MessageBadgeView(Context context) {
    super(context);
  
    initView();
  }
  
  private void initView(){
    setPadding(0, 0, 20, 0);
    {
      LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
      setLayoutParams(params);
    }
    
    ImageView imageView = new ImageView(getContext());
    imageView.setImageResource(R.drawable.global_nav_right_btn);
    addView(imageView);
    
    
    textView = new TextView(getContext());
    textView.setTextColor(0xffaf1d0f);
    textView.setTextSize(11);
    {
      LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
      params.gravity = Gravity.CENTER;
      params.bottomMargin = 5 ;
      textView.setLayoutParams(params);
      textView.setGravity(Gravity.CENTER);
    }
    addView(textView);
    
  }
  
  public void alloc(){
    Log.d("data","alloc");
    // No text is set here, so the badge stays empty until the first data event.
    mData = Common.GetSingletonsInstance().mMessageNumber;
    mData.retain();
    mData.AddListener(this);
  }
  
  public void dealloc(){
    mData.RemoveListener(this);
    mData.release();
    Log.d("data","dealloc");
    mData = null;
  }
  

  @Override
  public void DataEvent(Data object, int error, int op, String str_error, Object[] params) {
    Log.d("data","dataEvent");
    
    // Events from any other data object are ignored.
    if (object == mData) {
    	int num = mData.totalNum();
		updateText(num);
	}
  }
  
  public void blink(){
      textView.clearAnimation();
      // Fades from opaque to transparent over one second and repeats without end; clearing first
      // replaces any running blink.
      AlphaAnimation animation = new AlphaAnimation(1F ,0F);
      animation.setDuration(1000);
      animation.setRepeatCount(Animation.INFINITE);
      textView.startAnimation(animation);
  }
  
	private void updateText(int num){
		Log.d("data","num="+num);
		// For example, 150 shows 99+, 5 shows 5, and 0 or less shows nothing, though the blink
		// still restarts.
		if (num > 99) {
			textView.setText("99+");
		} else if (num > 0) {
			textView.setText(""+num);
		} else {
			textView.setText("");
		}
		blink();
	}

}
