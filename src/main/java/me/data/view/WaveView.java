/*
 * Draws ripple circles that expand and fade. run() is posted every 20 ms while the view is not
 * GONE; it advances a counter, adds a Ripples each 1000 ms and invalidates. onDraw draws each
 * ripple, which grows and fades itself as it draws, and drops those whose alpha went negative.
 * When run() finds the view GONE it empties the list, resets the counter and posts nothing more.
 */
package me.data.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.AttributeSet;
import android.view.View;

import java.util.Vector;

import me.app.MyApplication;

public class WaveView extends View implements Runnable {

	public WaveView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	public WaveView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public WaveView(Context context) {
		super(context);
		init();
	}
	Vector<Ripples> vector;
	private int maxRadius;
	private int tag;
	private float cx;
	private float cy;
	DrawFilter mDrawFilter;
	private void init(){
		vector = new Vector<Ripples>();
		vector.add(new Ripples());
		// 抗锯齿
		mDrawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	}
	@Override
	public void setVisibility(int visible){
		super.setVisibility(visible);
		if(visible==VISIBLE){
			// A pending run is removed first, so however often VISIBLE is set only one loop runs.
			this.removeCallbacks(this);
			this.postDelayed(this, 20);
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// With density 2 and a height of 600 px, maxRadius is 450 and cy is 380, since cy equals
		// the height minus 110 dp.
		maxRadius = (int) ((bottom - top) -75*MyApplication.getScreenDensity());
		this.cx =(right -left)/2;
		this.cy =bottom- (top+110*MyApplication.getScreenDensity());
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.setDrawFilter(mDrawFilter);
		int size = vector.size();
		// After a removal, the index and size step back so that the next ripple is not skipped.
		for(int i=0;i<size;i++){
			if(vector.get(i).alpha<0){
				vector.remove(i);
				i--;
				size--;
			} else {
				vector.get(i).draw(canvas);
			}
		}
	}

	@Override
	public void run() {
		if(this.getVisibility()==View.GONE){
			vector.clear();
			tag =0;
		} else{
			tag+=20;
			// The counter is advanced by 20 each tick, so a ripple is added every 50 ticks.
			if(tag%1000 ==0 ){
				vector.add(new Ripples());
			}
			invalidate();
			this.postDelayed(this, 20);
		}
	}
	
	private class Ripples{
		int radius;
		int alpha;
		Paint paint;
		public Ripples(){
			radius = 80;
			paint = new Paint();
			paint.setColor(0x8AFF);
			paint.setAlpha(140);
		}
		public void draw(Canvas canvas){
			if(alpha >=0){
				canvas.drawCircle(cx, cy, radius, paint);
				this.radius+=5;
				// Radius is grown before alpha is computed: from 80 to 85 with maxRadius 450 gives
				// (1 - 85/450) * 140 = 113. Alpha goes negative once the radius passes maxRadius,
				// and onDraw then removes the ripple.
				alpha=(int)((1-(float)radius/(maxRadius))*140);
				paint.setAlpha(alpha);
			}
		}
	}
}
