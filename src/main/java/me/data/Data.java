/*
 * Base class for data objects that report results to registered DataListeners and operation start
 * and end to DataOperationListeners. Each instance carries a DataTransit key, which it copies at
 * construction from a static transit that DataFactory sets just before it calls the constructor.
 * Listener removal requested during a callback is deferred: the entry is only flagged, and the
 * flagged entries are purged once the callback loop ends.
 */
package me.data;

import android.util.Log;

import java.util.Vector;

import util.misc.ReferenceCountItem;

public class Data extends ReferenceCountItem {
    /**
     * Result codes passed as errorCode to DataListener.DataEvent through InvokeCallback.
     */
    public static final int ERROR_SUCCESSFULL = 1;
    public static final int ERROR_CANCEL = 2;
    // 网络错误
    public static final int ERROR_NETWORK = -1;
    public static final int ERROR_UNKNOW = -100;
    // token错误
    public static final int ERROR_OAUTH_TOKEN_BROKEN = 1004;
    public static final int ERROR_BLACK = 99;
    public static final int ERROR_COMMODITY_DELETED = 98;
    // 异地登陆
    public static final int ERROR_ANOTHER_LOGIN = 100;
    // 需要refresh auth token
    public static final int ERROR_NEED_REFRESH_OAUTH_TOKEN = 100115;
    public static final int ERROR_VALIDATE_CODE_EMPTY = 900002;
    public static final int ERROR_VALIDATE_CODE_WRONG = 900003;
    public static final int ERROR_LOCATION_DISABLE = 900004;
    public static final int ERROR_LOCATION_UPDATE_ERROR_SYSTEM = 900005;
    public static final int STATUS_NO_CONNECT_AND_NO_DATA = 0;
    public static final int STATUS_NETWORK_ERROR_AND_NO_DATA = 1;
    public static final int STATUS_EMPTY = 2;
    public static final int STATUS_HAVE_DATA = 3;
    public static final int STATUS_DATA_DELETED = 4;
    public static final int STATUS_NO_PERMISSION = 5;
    /**
     * Lookup key and construction arguments; DataFactory compares it with
     * DataTransit.CompareTransit to reuse an existing instance, and recyle sets it to null.
     */
    protected DataTransit mTransit;
    /**
     * True only while InvokeCallback is looping, so that RemoveListener flags entries instead of
     * removing them and shifting indexes under the loop.
     */
    boolean m_bIsCallingBack = false;
    int m_nListener = 0;
    /**
     * Wrapped listeners with a mask; flagged entries stay here until CleanListener runs.
     */
    Vector<Listener> mListener = new Vector<Listener>();
    Vector<DataOperationListener> mOperationListener = new Vector<DataOperationListener>();

    // for DataFacotry

    private static DataTransit c_transit;

    static void SetDataConstructTransit(DataTransit transit) {
        c_transit = transit;
    }

    static DataTransit GetDataConstructTransit() {
        return c_transit;
    }

    /**
     * When no factory transit is set, new DataTransit(null) leaves every key field at its default
     * (null or zero).
     */
    public Data() {
        DataConstruct();
    }

    /**
     * No-op hook that DataFactory.BoardCastMessage calls on matching instances.
     */
    public void messageHandler(String message, int param1, int param2, Object params) {}

    void DataConstruct() {
        mTransit = new DataTransit(c_transit);
    }

    /**
     * Drops all listeners and the key's references; after this getTransit returns a copy with
     * default fields.
     */
    @Override
    public void recyle() {
        super.recyle();
        m_nListener = 0;
        mListener.removeAllElements();
        if (mTransit != null) {
            mTransit.mAccount = null;
            mTransit.mTemp = null;
            mTransit.m_sArg0 = null;
            mTransit = null;
        }
    }

    private class Listener {
        int m_nMask;
        DataListener mListener;
    }

    private final static int LISTENER_MASK_REMOVE = 1;

    /**
     * Null is ignored and duplicates are kept, so a listener added twice gets two DataEvent calls
     * per InvokeCallback.
     */
    public void AddListener(DataListener listener) {
        if (listener != null) {
            Listener lis = new Listener();
            lis.mListener = listener;
            mListener.addElement(lis);
        }
    }

    /**
     * Flags only the first entry with the same reference, even if it is already flagged, so one
     * removal of a twice-added listener leaves one active entry.
     */
    public void RemoveListener(DataListener listener) {
        if (listener != null) {
            boolean find = false;
            for (int i = 0; i < mListener.size(); i++) {
                Listener lis = mListener.elementAt(i);
                if (lis.mListener == listener) {
                    lis.m_nMask |= LISTENER_MASK_REMOVE;
                    find = true;
                    break;
                }
            }
            // When called from inside a DataEvent callback, the removal waits for the
            // CleanListener call at the end of InvokeCallback.
            if (find && !m_bIsCallingBack) {
                // 没在重入,直接删除
                CleanListener();
            }
        }
    }

    // operation listener
    public void AddOpeListener(DataOperationListener listener) {
        mOperationListener.addElement(listener);
    }

    public void RemoveOpeListener(DataOperationListener listener) {
        mOperationListener.removeElement(listener);
    }

    /**
     * Iterates over a snapshot, so listeners added or removed during OperationChanged do not
     * change who is notified in this pass.
     */
    public void InvokeOpeChange(int op, boolean bBegin) {
        @SuppressWarnings("unchecked")
        Vector<DataOperationListener> temp = new Vector();
        temp.addAll(mOperationListener);
        for (DataOperationListener lis : temp) {
            lis.OperationChanged(this, op, bBegin);
        }
    }

    /**
     * A listener removed during a callback reports false at once, although its entry is still in
     * the vector.
     */
    public boolean IsListened(DataListener listener) {
        boolean bListened = false;
        for (int i = 0; i < mListener.size(); i++) {
            Listener lis = mListener.elementAt(i);
            if (lis.mListener == listener) {
                if ((lis.m_nMask & LISTENER_MASK_REMOVE) == 0) {
                    bListened = true;
                    break;
                }
            }
        }
        return bListened;
    }

    /**
     * The loop re-reads size on each step, so a listener added during a callback is also called in
     * this pass; flagged entries are skipped, then purged after the loop.
     */
    public void InvokeCallback(int errorCode, int op, String szExtra, Object[] res) {
        m_bIsCallingBack = true;
        Log.d("data", "listener count=" + mListener.size());
        for (int i = 0; i < mListener.size(); i++) {
            Listener lis = mListener.elementAt(i);
            // Debug logging only; it does not affect dispatch.
            if (this instanceof MessageNumber) {
                Log.d("data", "type of MessageNumber" + lis.m_nMask);
            }
            if ((lis.m_nMask&LISTENER_MASK_REMOVE) == 0) {
                lis.mListener.DataEvent(this, errorCode, op, szExtra, res);
            }
        }
        m_bIsCallingBack = false;
        CleanListener();
    }

    /**
     * The i-- keeps the entry that shifts into slot i from being skipped: with [A flagged, B], A
     * is removed, i goes to -1 and then 0, and B is checked.
     */
    private void CleanListener() {
        for (int i = 0; i < mListener.size(); i++) {
            Listener lis = mListener.elementAt(i);
            if ((lis.m_nMask & LISTENER_MASK_REMOVE) != 0) {
                mListener.removeElementAt(i);
                i--;
            }
        }
    }

    /**
     * Returns a copy, so callers cannot change the key used for factory lookup; mTemp is not
     * carried over by the copy constructor.
     */
    public DataTransit getTransit() {
        return new DataTransit(mTransit);
    }

}
