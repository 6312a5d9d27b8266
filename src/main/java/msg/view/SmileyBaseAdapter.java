/*
 * Feeds one page of an emotion grid to an Android grid view, reading set type, current page, page
 * count, page size and total count from EmotionGrid through its static accessors. getCount sizes
 * the page from the set type. getView inflates or reuses a cell through its SmileViewHolder tag,
 * then fills it with a smiley or emoji drawable chosen by page and position, or with the delete
 * button.
 */
package msg.view;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import me.weiwei.R;

import util.parser.Emoji;

final class SmileyBaseAdapter extends BaseAdapter {
    private EmotionGrid mSmileyGrid = null;

    public SmileyBaseAdapter(EmotionGrid smileygrid) {
        mSmileyGrid = smileygrid;
    }

    public final int getCount() {
        int type = EmotionGrid.getType(mSmileyGrid);
        int itemsPerPage = EmotionGrid.getItemsPerPage(mSmileyGrid);
        int curPage = EmotionGrid.getCurPage(mSmileyGrid);
        int totalPage = EmotionGrid.getTotalPage(mSmileyGrid);
        int totalSmiles = EmotionGrid.getTotalSmiles(mSmileyGrid);
        // Types 0 and 1 always fill a whole page: the last cell is the delete button, and cells
        // past the remaining items are left without an image.
        if (type == 0 || type == 1)
            return itemsPerPage;
        if (type == 3) {
            if (curPage != totalPage - 1)
                return itemsPerPage;
            // the last page holds one extra cell
            return 1 + (totalSmiles - curPage * itemsPerPage);
        }
        if (type == 2) {
            if (curPage != totalPage - 1)
                return itemsPerPage;
            // Type 2's last page holds only the remainder; for example, 50 items at 20 per page
            // give page 2 a count of 50 - 40 = 10.
            return totalSmiles - curPage * itemsPerPage;
        }
        return itemsPerPage;
    }

    public final long getItemId(int pos) {
        // Cells are built from position alone in getView, so items are never looked up by id or
        // object.
        return 0;
    }

    public final View getView(int position, View view, ViewGroup viewgroup) {
        Activity activity = mSmileyGrid.activity;
        switch (EmotionGrid.getType(mSmileyGrid)) {
            case 0:
            case 1:
            case 2:
            case 3:
                // A new cell of any set is inflated and tagged with its holder; types 2 and 3
                // leave it blank below.
                if (view == null) {
                    SmileViewHolder newHolder = new SmileViewHolder();
                    view = View.inflate(activity, R.layout.cell_input_emotion, null);
                    newHolder.ivSmiley = (ImageView) view.findViewById(R.id.emotion_icon);
                    view.setTag(newHolder);
                }
                break;
            default:
                break;
        }
        // Relies on the cell carrying the SmileViewHolder tag set when it was inflated above.
        SmileViewHolder viewHolder = (SmileViewHolder) view.getTag();
        int curPage = EmotionGrid.getCurPage(mSmileyGrid);
        int totalPage = EmotionGrid.getTotalPage(mSmileyGrid);
        int totalSmiles = EmotionGrid.getTotalSmiles(mSmileyGrid);
        int itemsPerPage = EmotionGrid.getItemsPerPage(mSmileyGrid);
        ImageView ivSmiley = viewHolder.ivSmiley;
        switch (EmotionGrid.getType(mSmileyGrid)) {
            case 0:
                // the last cell of every page is the delete button
                if (position != getCount() - 1) {
                    // Each page shows itemsPerPage - 1 smileys because one cell is the delete
                    // button; with 21 per page, page 2, position 3 maps to 3 + 20 * 2 = 43.
                    Drawable smileDrawable = SmileArray.getSmileDrawable(activity, position + (itemsPerPage - 1) * curPage);
                    // On the last page, cells beyond the remaining smileys are cleared; with 50
                    // smileys and 21 per page, page 2 keeps positions 0 to 9 and blanks 10 to 19.
                    if (curPage == totalPage - 1 && position >= totalSmiles - curPage * (itemsPerPage - 1))
                        smileDrawable = null;
                    ivSmiley.setImageDrawable(smileDrawable);
                } else {
                    Resources r = activity.getResources();
                    ivSmiley.setImageDrawable(r.getDrawable(R.drawable.button_del));
                }
                break;
            case 1:
                if (position != getCount() - 1) {
                    int pos = position + (itemsPerPage - 1) * curPage;
                    Drawable drawable;
                    // Guards the emoji list lookup so an index past its end gives an empty cell
                    // rather than a get() on a missing entry.
                    if (pos >= SmileArray.getEmoji().size())
                        drawable = null;
                    else
                        drawable = Emoji.GetDrawable(activity, SmileArray.getEmoji().get(pos));
                    if (curPage == totalPage - 1 && position >= totalSmiles - curPage * (itemsPerPage - 1))
                        drawable = null;
                    ivSmiley.setImageDrawable(drawable);
                } else {
                    Resources r = activity.getResources();
                    ivSmiley.setImageDrawable(r.getDrawable(R.drawable.button_del));
                }
                break;
            default:
                break;
        }
        return view;
    }

    public Object getItem(int i) {
        return null;
    }


    /**
     * Keeps the cell's views so a recycled cell skips findViewById; only ivSmiley is filled in by
     * this adapter.
     */
    public class SmileViewHolder {
        ImageView ivSmiley = null;
        TextView tvSmiley = null;
        View smileyBg = null;

        public SmileViewHolder() {
        }
    }

}
