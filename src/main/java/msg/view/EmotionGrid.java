package msg.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

/**
 * One page of the smiley picker. Each page shows itemsPerPage - 1 smileys followed by a delete
 * cell; SmileyBaseAdapter reads the paging state through the static accessors below.
 */
public class EmotionGrid extends GridView implements AdapterView.OnItemClickListener {
	Activity activity = null;

	private int type = 0; // smile set, passed back as the smileType of a click
	private int curPage = 0; // index of this page
	private int totalSmiles = 0; // number of smileys in the whole set
	private int itemsPerPage = 0; // cells per page, the delete cell included
	private int totalPage = 0; // number of pages of the set

	private EmotionPanel.IonClickSmile onClickSmileListener = null;

	public EmotionGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
		// In a layout preview the context is not an Activity, so the cast is skipped there.
		if (!isInEditMode()) {
			// Inflated by EmotionPanel with its Activity as the context.
			activity = (Activity) context;
		}
		setOnItemClickListener(this);
	}

	static int getType(EmotionGrid grid) {
		return grid.type;
	}

	static int getCurPage(EmotionGrid grid) {
		return grid.curPage;
	}

	static int getTotalSmiles(EmotionGrid grid) {
		return grid.totalSmiles;
	}

	static int getItemsPerPage(EmotionGrid grid) {
		return grid.itemsPerPage;
	}

	static int getTotalPage(EmotionGrid grid) {
		return grid.totalPage;
	}

	public final void setParameters(int type, int curPage, int totalSmiles, int itemsPerPage,
			int totalPage, int numColumns) {
		this.type = type;
		this.curPage = curPage;
		this.totalSmiles = totalSmiles;
		this.itemsPerPage = itemsPerPage;
		this.totalPage = totalPage;
		// Columns are set before the adapter, which reads this page's state through the static
		// accessors.
		setNumColumns(numColumns);
		// A new adapter on each call, so calling again with other parameters redraws the page.
		setAdapter(new SmileyBaseAdapter(this));
	}

	public final void setOnClickSmile(EmotionPanel.IonClickSmile listener) {
		onClickSmileListener = listener;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (onClickSmileListener == null) {
			return;
		}
		// The last cell of every page is the delete button (smile type 4).
		if (position == getAdapter().getCount() - 1) {
			// The delete click passes the cell position, not a smiley index.
			onClickSmileListener.onClickSmile(4, position, null);
			return;
		}
		// Same index rule as SmileyBaseAdapter; blank cells past the end of the set do nothing.
		int index = position + (itemsPerPage - 1) * curPage;
		if (index < totalSmiles) {
			onClickSmileListener.onClickSmile(type, index, null);
		}
	}
}
