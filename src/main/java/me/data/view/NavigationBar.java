/*
 * Wraps an existing header view and drives three slots in it: a left button, a right button and a
 * center title. The init method looks up the child views by id, registers this object as click
 * listener on the three container layouts, and hides the right and center slots. Each setter
 * switches its slot between text, an image or a supplied view, and usually makes the container
 * visible again. Clicks on a container reach onClick, which forwards them by container id to the
 * optional NavigationBarClickListener. Most methods dereference the layouts directly, so the view
 * passed in must contain left_layout, right_layout and title_layout.
 */
package me.data.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.weiwei.R;

public class NavigationBar implements View.OnClickListener {

	/**
	 * Protected so subclasses can restyle the title; the center setters use it either as a text
	 * label or as a background-image holder.
	 */
	protected TextView mTitleTextView;
	private TextView mLeftButton;
	private TextView mRightButton;
	private ImageView mLeftImageView;
	private ImageView mRightImageView;

	protected View mParent;
	protected View mBGView;
	protected Context mContext;
	/**
	 * May stay null; onClick then drops every click, and the listener can be attached later with
	 * setNavigationBarClickListener.
	 */
	private NavigationBarClickListener mListener;

	private RelativeLayout leftLayout, rightLayout, titleLayout;

	/**
	 * The fields are assigned before init runs, so the listener is already in place when init
	 * registers the click handlers.
	 */
	public NavigationBar(Context c, View view, NavigationBarClickListener l) {
		mContext = c;
		mParent = view;
		mListener = l;
		init(c, view);
	}

	public NavigationBar(Context context, View view) {
		this(context, view, null);
	}

	/**
	 * With a null view nothing is looked up and every field stays null. Calling it again rebinds
	 * the bar to another view and hides that view's right and center slots.
	 */
	public void init(Context context, View view) {
		if (view != null) {
			mLeftButton = (TextView) view.findViewById(R.id.view26);
			mRightButton = (TextView) view.findViewById(R.id.view145);

			mLeftImageView = (ImageView) view.findViewById(R.id.view206);
			mRightImageView = (ImageView) view.findViewById(R.id.view346);

			mTitleTextView = (TextView) view.findViewById(R.id.view312);

			mBGView = view.findViewById(R.id.view201);

			this.leftLayout = (RelativeLayout) view
					.findViewById(R.id.left_layout);
			this.rightLayout = (RelativeLayout) view
					.findViewById(R.id.right_layout);
			this.titleLayout = (RelativeLayout) view
					.findViewById(R.id.title_layout);

			// Listeners go on the container layouts, not on the inner text or image views, so
			// onClick receives a container and can match left_layout, right_layout or
			// title_layout.
			this.leftLayout.setOnClickListener(this);
			this.rightLayout.setOnClickListener(this);
			this.titleLayout.setOnClickListener(this);

			// Right and center start hidden and are shown again by their setters; the left slot
			// keeps whatever visibility the layout gave it.
			hideRight();
			hideCenter();
		}

	}

	public NavigationBarClickListener getNavigationBarClickListener() {
		return mListener;
	}

	public void setNavigationBarClickListener(NavigationBarClickListener l) {
		mListener = l;
	}

	public View getView() {
		return mParent;
	}

	/**
	 * The text is cleared so the drawable, applied as the background, is the only content of the
	 * title.
	 */
	public void setCenterResource(int resId) {
		this.titleLayout.setVisibility(View.VISIBLE);
		if (mTitleTextView != null) {
			mTitleTextView.setText("");
			mTitleTextView.setBackgroundResource(resId);
			mTitleTextView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The id is read as a string resource here, whereas setCenterResource reads it as a drawable.
	 */
	public void setCenterString(int resId) {
		this.titleLayout.setVisibility(View.VISIBLE);
		if (mTitleTextView != null) {
			mTitleTextView.setVisibility(View.VISIBLE);
			mTitleTextView.setGravity(Gravity.CENTER);
			mTitleTextView.setText(resId);
		}
	}

	public void setCenterString(String text) {
		this.titleLayout.setVisibility(View.VISIBLE);
		if (mTitleTextView != null) {
			mTitleTextView.setVisibility(View.VISIBLE);
			mTitleTextView.setGravity(Gravity.CENTER);
			mTitleTextView.setText(text);
		}
	}

	/**
	 * The image view is hidden so text and image never show together. Unlike the right-side
	 * setter, leftLayout's visibility is not touched, so after hideLeft the text stays hidden.
	 */
	public void setLeftButtonString(int resId) {
		if (mLeftButton != null) {
			mLeftButton.setText(resId);
			mLeftButton.setGravity(Gravity.CENTER);
			mLeftButton.setVisibility(View.VISIBLE);
			mLeftImageView.setVisibility(View.GONE);
		}
	}

	public void setRigntButtonString(int resId) {
		if (mRightButton != null) {
			this.rightLayout.setVisibility(View.VISIBLE);
			mRightButton.setText(resId);
			mRightButton.setGravity(Gravity.CENTER);
			mRightButton.setVisibility(View.VISIBLE);
			mRightImageView.setVisibility(View.GONE);
		}
	}

	/**
	 * The background is cleared so only the image resource shows, with the text label hidden.
	 */
	public void setLeftButtonResource(int resId) {
		if (mLeftButton != null) {
			this.leftLayout.setVisibility(View.VISIBLE);
			this.mLeftButton.setVisibility(View.GONE);
			mLeftImageView.setVisibility(View.VISIBLE);
			mLeftImageView.setBackgroundDrawable(null);

			mLeftImageView.setImageResource(resId);
		}
	}

	/**
	 * Whatever title_layout held is removed first, so the supplied view becomes its only child.
	 */
	public void setTitleView(View view) {
		if (titleLayout != null) {
			this.titleLayout.setVisibility(View.VISIBLE);
			titleLayout.removeAllViews();
			titleLayout.addView(view);
		}
	}

	public void setRightView(View view) {
		if (rightLayout != null) {
			this.rightLayout.setVisibility(View.VISIBLE);
			rightLayout.removeAllViews();
			rightLayout.addView(view);
		}
	}

	/**
	 * Unlike setTitleView and setRightView, this leaves leftLayout's visibility unchanged.
	 */
	public void setLeftView(View view) {
		if (leftLayout != null) {
			leftLayout.removeAllViews();
			leftLayout.addView(view);
		}
	}

	public void hideBG() {
		mBGView.setVisibility(View.GONE);
	}

	public void showBG() {
		mBGView.setVisibility(View.VISIBLE);
	}

	/**
	 * The text button takes precedence over the image; null when neither is visible.
	 */
	public View getLeftClickedView() {
		if (mLeftButton.getVisibility() == View.VISIBLE)
			return mLeftButton;
		else if (mLeftImageView.getVisibility() == View.VISIBLE)
			return mLeftImageView;

		return null;
	}

	/**
	 * Only the text button is considered, so this returns null while the right slot shows an
	 * image.
	 */
	public View getRightClickedView() {
		if (mRightButton.getVisibility() == View.VISIBLE) {
			return mRightButton;
		}
	
		return null;
	}

	public void setRightButtonResource(int resId) {
		if (mRightButton != null) {
			this.rightLayout.setVisibility(View.VISIBLE);
			mRightButton.setVisibility(View.GONE);
			mRightImageView.setVisibility(View.VISIBLE);
			mRightImageView.setImageResource(resId);
		}
	}

	public void hideLeft() {
		this.leftLayout.setVisibility(View.GONE);
	}

	public void hideRight() {
		this.rightLayout.setVisibility(View.GONE);
	}

	public void showLeft() {
	}

	public void showRight() {
		this.rightLayout.setVisibility(View.VISIBLE);
	}

	public void hideCenter() {
		this.titleLayout.setVisibility(View.GONE);
	}

	/**
	 * A disabled container no longer performs clicks, so onRightButtonClick stops firing until it
	 * is enabled again.
	 */
	public void enableRight(boolean enabled) {
		this.rightLayout.setEnabled(enabled);
	}

	@Override
	public void onClick(View v) {
		if (mListener == null)
			return;

		int id = v.getId();
		if (id == R.id.left_layout) {
			mListener.onLeftButtonClick();
		} else if (id == R.id.right_layout) {
			mListener.onRightButtonClick();
		} else if (id == R.id.title_layout) {
			mListener.onCenterClick();
		}
	}

	/**
	 * One callback per container; which one fires depends only on the id of the clicked container.
	 */
	public interface NavigationBarClickListener {
		public void onLeftButtonClick();

		public void onRightButtonClick();

		public void onCenterClick();
	}
}
