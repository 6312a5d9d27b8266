/*
 * Lays out one TextView per tag in rows that wrap. setTagList rebuilds the children from each
 * item's "title". onMeasure adds up row heights with the same wrap rule onLayout uses to place
 * them. onClick maps the clicked child's index back to its item for the listener.
 */
package me.data.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import me.weiwei.R;

import util.misc.JsonUtils;

public class ZTagPanelView extends FrameLayout implements View.OnClickListener {
	public ZTagPanelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public ZTagPanelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public ZTagPanelView(Context context) {
		super(context);
	}
	
	/**
	 * setTagList adds one child per item in order, so child index i matches mList[i].
	 */
	private Object [] mList;
	private int tag_padding =20;
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int count = getChildCount();
        int fill_width = getMeasuredWidth();
        int tempHeight =0;
        // The first row starts at tag_padding too, the left inset that onLayout gives it.
        int tempWidth =tag_padding;
        if(count>0){
        	// Each row's height is taken from the tag that starts it, the first child for the
        	// first row.
        	tempHeight += (getChildAt(0).getMeasuredHeight() + tag_padding);
        }
        for(int i=0;i< count;i++){
        	// Example: width 300, padding 20, tags 100 wide and 40 tall. The running width goes
        	// 20, 140, 260; the third tag needs 380 > 300 and wraps. Two rows give a height of
        	// 120.
        	if((tempWidth+getChildAt(i).getMeasuredWidth()+tag_padding)>fill_width){
        		tempWidth =tag_padding;
        		tempHeight += (getChildAt(i).getMeasuredHeight() + tag_padding);
        	}
        	tempWidth+=(getChildAt(i).getMeasuredWidth() + tag_padding);
        }
        // The width stays the one measured by the parent; only the height comes from the rows.
        this.setMeasuredDimension(fill_width, tempHeight);
    }

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int count = getChildCount();
        int _width =tag_padding;
        int _height = tag_padding;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
	        // The same test as onMeasure's on the same running width, so both wrap at the same tags.
	        if(_width + tag_padding + child.getMeasuredWidth() >getMeasuredWidth()){
	        	_width = tag_padding;
	        	_height +=child.getMeasuredHeight()+tag_padding;
	        }
	        child.layout(_width, _height, _width+child.getMeasuredWidth(), _height+child.getMeasuredHeight());
	        _width +=child.getMeasuredWidth() + tag_padding;
        }
	}
	
	public void setTagList(Object [] list){
		// Old tags are removed first, so a null or empty list leaves the panel empty.
		removeAllViews();
		mList =list;
		int lenght = mList == null? 0 : mList.length;
		if(lenght>0){
			for(int i=0;i<lenght;i++){
				TextView tagView = new TextView(this.getContext());
				LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				tagView.setLayoutParams(params);
				// An item without "title" shows an empty tag.
				tagView.setText(JsonUtils.getString(mList[i],"title",""));
				tagView.setBackgroundResource(R.drawable.btn_tag_bg);
				tagView.setTextColor(getResources().getColor(R.color.gray66));
				tagView.setTextSize(16);
				tagView.setGravity(Gravity.CENTER);
				tagView.setPadding(10, 0, 10, 0);
				tagView.setOnClickListener(this);
				addView(tagView);
			}
		}
	}
	
	private OnItemClickListener mListener;
	public void setOnItemClickListener(OnItemClickListener l){
		mListener =l;
	}
	@Override
	public void onClick(View v) {
		int i = this.indexOfChild(v);
		// Clicks on views that are not current children, or that arrive after dealloc, reach no
		// listener.
		if(mList !=null && i>=0 && i<mList.length && mListener !=null){
			mListener.onItemClick(mList[i]);
		}
	}
	
	public void dealloc(){
		this.removeAllViews();
		mList =null;
	}
	public interface OnItemClickListener{
		public void onItemClick(Object item);
	}
}
