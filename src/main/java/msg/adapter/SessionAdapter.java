/*
 * Adapter for the session list: every row uses SessionCell, and an empty list shows the hint set
 * here.
 */
package msg.adapter;

import me.weiwei.adapter.PositiveListDataAdapter;
import me.weiwei.cell.ListCell;

import msg.cell.SessionCell;

public class SessionAdapter extends PositiveListDataAdapter {
	public SessionAdapter() {
		mEmptyDataHint = "目前没有私信";
	}

	@Override
	public Class<? extends ListCell> GetCellType(Object json) {
		return SessionCell.class;
	}
}
