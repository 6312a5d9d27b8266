/*
 * Abstract base for list row cells. A subclass builds its view in LoadView and then binds each
 * row's JSON in SetData, where status is one of the CELL_POSITION constants.
 */
package me.weiwei.cell;

import android.view.View;
import android.view.ViewGroup;

import me.weiwei.adapter.AdatperListener;

public abstract class ListCell {

    public final static int CELL_POSITION_ONLY_ONE = 0;
    public final static int CELL_POSITION_FIRST = 1;
    public final static int CELL_POSITION_MIDDLE = 2;
    public final static int CELL_POSITION_LAST = 3;

    public AdatperListener mListener;

    public abstract View LoadView(ViewGroup parent);

    public abstract void SetData(int row, Object json, int status);

    public abstract boolean onCellClick(View view, Object json);

    public abstract boolean onCellLongClick(View view, Object json);

    /**
     * The group id is ignored, and this overload just defers to LoadView(parent).
     */
    public View LoadView(ViewGroup parent, int goupID)
    {
        return LoadView(parent);
    }
}
