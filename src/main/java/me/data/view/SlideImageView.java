/*
 * Pages through pictures described by a list object that is read through JsonUtils. Each page
 * shows the item's "url" in an ImageDownloadView, with a progress bar visible while that view has
 * no bitmap. setPicList fills the pager by installing a fresh PicPagedAdapter, while the public
 * setAdapter override ignores its argument. The view's hash code is passed to
 * Environment.setEnvironment when the window gains focus and on every item bind. It is passed to
 * DiscreteManagerUtils.Cancel when focus is lost.
 */
package me.data.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;

import me.weiwei.R;

import util.misc.DiscreteManagerUtils;
import util.misc.Environment;
import util.misc.JsonUtils;

public class SlideImageView extends SlideView implements SlideView.PageItemClickListener {

    /**
     * List object the adapter reads through JsonUtils; only setPicList assigns it.
     */
    Object mPicList = null;
    PicPagedAdapter mPicPagedAdapter = null;
    /**
     * Stored by setCommodity; -1 until set.
     */
    private long mCommodityId = -1l;
    
    public SlideImageView(Context context) {
        this(context, null);
    }
    
    public SlideImageView(Context context, AttributeSet attr, int styleId) {
        super(context, attr, styleId);
        // The view listens to its own page clicks.
        setOnItemClickListener(this);

    }

    public SlideImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

    }
    
    public void setCommodity(long commodity) {
        mCommodityId = commodity;
    }

    @Override
    public void onPageItemClicked(SlideView pagedView, View child,
            int currentPage, int x, int y) {
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            Environment.setEnvironment(new int[]{ hashCode() });
        } else {
            DiscreteManagerUtils.Cancel(new int[] { hashCode() });
        }
    }
    
    /**
     * Ignores any adapter passed in; the pager's adapter is set only through super.setAdapter in
     * setPicList.
     */
    public void setAdapter(BaseAdapter adapter) {}
    
    public void setPicList(Object picList) {
        // A null list is ignored, and the current pages stay in place.
        if (picList != null) {
            mPicList = picList;
            if (mPicPagedAdapter != null) {
                // The old adapter is detached before a new one is attached. The new adapter reads
                // mPicList, which is assigned above before this point.
                super.setAdapter(null);
                mPicPagedAdapter = null;
            }
            
            mPicPagedAdapter = new PicPagedAdapter(getContext());
            super.setAdapter(mPicPagedAdapter);
        }
    }
    
    private class PicPagedAdapter extends BaseAdapter {

        LayoutInflater mLayoutInflater = null;
        public PicPagedAdapter(Context context) {
            mLayoutInflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            // The page count and the items are read from mPicList on each call.
            return JsonUtils.length(mPicList);
        }

        @Override
        public Object getItem(int position) {
            return JsonUtils.getObject(mPicList, position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        
        @Override
        public View getView(int position, View convert, ViewGroup viewgroup) {
            View itemGroup = convert;
            ViewHolder itemHolder = null;
            // A row is inflated only when no recycled view is offered; its holder travels in the
            // view's tag.
            if (itemGroup == null) {
                itemGroup = mLayoutInflater.inflate(R.layout.view_commo_final_pic, null);
                itemHolder = new ViewHolder(itemGroup);
                itemGroup.setTag(itemHolder);
            } else {
                itemHolder = (ViewHolder) itemGroup.getTag();
            }
            itemHolder.fillWithData(getItem(position));
            return itemGroup;
        }
        
        private class ViewHolder implements ImageDownloadView.OnImageChangeListenner {
            ImageDownloadView imageView;
            ProgressBar progressBar;
            public ViewHolder(View itemGroup) {
                imageView = (ImageDownloadView) itemGroup.findViewById(R.id.view112);
                progressBar = (ProgressBar) itemGroup.findViewById(R.id.view216);
                // Starts hidden; the image-change callback shows it while the bitmap is null.
                progressBar.setVisibility(View.GONE);
                imageView.setOnImageChangeListenner(this);
            }

            public void fillWithData(Object itemData) {
                Environment.setEnvironment(new int[]{SlideImageView.this.hashCode()});
                // A missing "url" key yields an empty string, which is still passed to the image
                // view.
                String url = JsonUtils.getString(itemData, "url", "");
                imageView.setImageUrl(url, DiscreteManagerUtils.IMAGE_TYPE_IMAGE);
            }
            
            public void onBitmapImageChanged(ImageDownloadView imgV, Bitmap bm) {
                if (bm == null) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }
            
        }
        
    }

}
