/*
 * Queues HTTP requests by priority and starts them on a scheduled thread pool, up to a fixed
 * number of connections, reporting one combined state to registered listeners. get, downloadImage
 * and post build an Http item, wrap its callbacks in insertWithListener, and post a Handler
 * message that runs update later. update moves items from the head of mQueue into mConnections and
 * connects them. When an item finishes, its wrapper takes it out of mConnections, calls the
 * caller's listener, undoes its counters and schedules another update one second later. The
 * counters are static, so every instance shares them, and they count only items without
 * m_bInvisible.
 */
package util.network;

import android.os.Handler;
import android.os.Message;

import java.util.Dictionary;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import util.misc.AsyncTaskTransit;
import util.misc.utils;

/**
 * Top Level class to control HTTP transaction
 */
public class HttpManager {
    public final static int HTTP_ERROR_UNKOWN               = -1;
    public final static String HTTP_FAKE_URL                = "http://fake";
    public final static int HTTP_OK                        = 200;        /* OK */
    public final static int HTTP_TIMEOUT		        = -3;	     /* timeout */

    /**
     * Reported states. Any timeout step outranks WAIT, and STEP3 outranks STEP2, which outranks
     * STEP1.
     */
    public final static int HTTP_MANAGER_STATE_NONE              = 0;
    public final static int HTTP_MANAGER_STATE_TIMEOUT_STEP1     = 1;
    public final static int HTTP_MANAGER_STATE_TIMEOUT_STEP2     = 2;
    public final static int HTTP_MANAGER_STATE_TIMEOUT_STEP3     = 3;
    public final static int HTTP_MANAGER_STATE_WAIT = 4;

    /**
     * m_nTimeoutStep1 counts visible items that update started and that have not yet finished or
     * been cancelled. m_nTimeoutStep2 and m_nTimeoutStep3 count those whose step changed to that
     * level. m_nWaitting counts visible items still queued.
     */
    static int m_nTimeoutStep1 = 0;
    static int m_nTimeoutStep2 = 0;
    static int m_nTimeoutStep3 = 0;
    static int m_nWaitting = 0;

    // get the current connection state
    public static synchronized int state() {
        // WAIT is set first and then overwritten whenever m_nTimeoutStep1 is above 0, so WAIT is
        // reported only while nothing visible is running. Example: 2 waiting and 1 running at
        // step2 gives TIMEOUT_STEP2, because m_nTimeoutStep3 is 0.
        int ret = HTTP_MANAGER_STATE_NONE;
        if(m_nWaitting>0) {
            ret = HTTP_MANAGER_STATE_WAIT;
        }

        if(m_nTimeoutStep1>0) {
            if(m_nTimeoutStep3>0) {
                ret = HTTP_MANAGER_STATE_TIMEOUT_STEP3;
            } else if(m_nTimeoutStep2>0) {
                ret = HTTP_MANAGER_STATE_TIMEOUT_STEP2;
            } else {
                ret = HTTP_MANAGER_STATE_TIMEOUT_STEP1;
            }
        }

        return ret;
    }

    /**
     * Set on each item by insertWithListener, which routes the change to request_network_change.
     */
    interface TimeoutStepListener {
        void TimeoutStepChanged(Http item);
    }

    private Vector<HttpConnectionChangeListener> mStateChange;      // Listeners of whole HttpManager State
    private int m_nConnections;                                     // Number of Max Connections
    private Vector<Http> mQueue = null;                             // the connection queue which are according to execution order
    private Vector<Http> mConnections = null;                       // current connecting items
    private ScheduledExecutorService  mExecutor;                    // connection thread pool

    /**
     * The pool's core size is also maxConnections. With 0, update never starts an item; a negative
     * value makes newScheduledThreadPool throw IllegalArgumentException.
     */
    public HttpManager(int maxConnections) {
        m_nConnections = maxConnections;
        mQueue = new Vector<>();
        mConnections = new Vector<>();
        mStateChange = new Vector<>();
        mExecutor = Executors.newScheduledThreadPool(maxConnections);
    }

    // true while the current connections are below the limit
    public synchronized boolean HasFreeConnection() {
        return mConnections.size() < m_nConnections;
    }

    // cancel all tasks which signed with the same transit
    public synchronized void cancelWithTransit(final AsyncTaskTransit transit) {
        AsyncTaskTransit tran = new AsyncTaskTransit(transit);

        int c = 0;
        int sz = mConnections.size();
        // After removing at i, stepping i and sz back rechecks the element that shifted into slot
        // i. Example: removing index 1 of 3 checks the old index 2 at index 1, with sz now 2.
        for (int i = 0; i < sz; i++) {
            Http item = mConnections.elementAt(i);
            // Counters are adjusted here for each removed visible item, mirroring what
            // NotifyListenerFinished does when a connection ends normally.
            if (AsyncTaskTransit.msg_mask(item.mTransit, tran)) {
                item.stop();
                item.mListener = null;
                item.mTimeoutStepListener = null;
                mConnections.removeElementAt(i);
                --i;
                --sz;

                if(!item.m_bInvisible) {
                    c++;
                    // Each step reached is undone with the counter it raised.
                    if (item.mTimeoutStep == Http.TIMEOUT_STEP3) {
                        m_nTimeoutStep3--;
                    } else if (item.mTimeoutStep == Http.TIMEOUT_STEP2) {
                        m_nTimeoutStep2--;
                    }
                }
            }
        }
        // update raised m_nTimeoutStep1 once for each started visible item, so it drops once for
        // each one removed here.
        m_nTimeoutStep1 -= c;

        c = 0;
        sz = mQueue.size();
        for (int i = 0; i < sz; i++) {
            Http item = mQueue.elementAt(i);
            // Queued items were never connected, so they are only unlinked and counted off
            // m_nWaitting.
            if (AsyncTaskTransit.msg_mask(item.mTransit, tran)) {
                item.mListener = null;
                item.mTimeoutStepListener = null;
                mQueue.removeElementAt(i);
                --i;
                --sz;

                if(!item.m_bInvisible) {
                    c++;
                }
            }
        }
        m_nWaitting -= c;

        // Creating the Handler posts its own message, so update runs after this method releases
        // the lock, on the calling thread's Looper, to refill freed slots and notify listeners.
        // The calling thread must have a Looper, or the Handler constructor throws.
        final Handler handler = new Handler() {
            { sendMessage(obtainMessage()); }
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                HttpManager.this.update();
            }};
    }

    public synchronized void cancelSpecify(int taskid) {
        // ID 0 is ignored. Otherwise this does the same removal and counter bookkeeping as
        // cancelWithTransit, but matches mTaskID instead of the transit.
        if(taskid!=0) {
            int c = 0;
            {
                int sz = mConnections.size();
                for (int i = 0; i < sz; i++) {
                    Http item = mConnections.elementAt(i);
                    if (item.mTaskID == taskid) {
                        item.stop();
                        item.mListener = null;
                        item.mTimeoutStepListener = null;
                        mConnections.removeElementAt(i);
                        --i;
                        --sz;

                        if (!item.m_bInvisible) {
                            c++;
                            if (item.mTimeoutStep == Http.TIMEOUT_STEP3) {
                                m_nTimeoutStep3--;
                            } else if (item.mTimeoutStep == Http.TIMEOUT_STEP2) {
                                m_nTimeoutStep2--;
                            }
                        }
                    }
                }
            }
            m_nTimeoutStep1 -= c;

            c = 0;
            {
                int sz = mQueue.size();
                for (int i = 0; i < sz; i++) {
                    Http item = mQueue.elementAt(i);
                    if (item.mTaskID == taskid) {
                        item.mListener = null;
                        item.mTimeoutStepListener = null;
                        mQueue.removeElementAt(i);
                        --i;
                        --sz;

                        if (!item.m_bInvisible) {
                            c++;
                        }
                    }
                }
            }
            m_nWaitting -= c;

            final Handler handler = new Handler() {
                { sendMessage(obtainMessage()); }
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    HttpManager.this.update();
                }};
        }
    }

    public synchronized void SetTimeOut(int taskid, int timeout) {
        // Sets mTimeout on the first item with this ID, checking running connections before the
        // queue. An unknown ID or 0 changes nothing.
        if(taskid!=0) {
            {
                int sz = mConnections.size();
                for (int i = 0; i < sz; i++) {
                    Http item = mConnections.elementAt(i);
                    if (item.mTaskID == taskid) {
                        item.mTimeout = timeout;
                        return;
                    }
                }
            }
            {
                int sz = mQueue.size();
                for (int i = 0; i < sz; i++) {
                    Http item = mQueue.elementAt(i);
                    if (item.mTaskID == taskid) {
                        item.mTimeout = timeout;
                        return;
                    }
                }
            }
        }
    }

    // insert a GET task item into the queue
    public synchronized int get(String strUrl, final HttpManagerListener listener, final AsyncTaskTransit transit, Dictionary<String, String> headers, int pri, boolean bJson, boolean bLZMA) {
        // A GET item: the post flag is false and there is no body. bJson and bLZMA are stored on
        // the item.
        Http item = new Http(transit, false, pri, strUrl, headers, null);
        item.executor = mExecutor;
        item.m_bJson = bJson;
        item.m_bLZMA = bLZMA;
        insertWithListener(item, listener);

        // The item is only queued here; it starts when the posted message runs update.
        final Handler handler = new Handler() {
            { sendMessage(obtainMessage()); }
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                HttpManager.this.update();
            }};

        // The ID assigned in insertWithListener, usable with cancelSpecify, SetTimeOut and
        // IsConnecttion.
        return item.mTaskID;
    }

    // insert a download image task item into the queue
    public synchronized int downloadImage(String strUrl, final HttpManagerListener listener, final AsyncTaskTransit transit, int pri, String hash) {
        // An image download is a GET with JSON and LZMA off, m_bImage on, and hash as
        // mDownloadKey.
        Http item = new Http(transit, false, pri, strUrl, null, null);
        item.executor = mExecutor;
        item.m_bJson = false;
        item.m_bImage = true;
        item.m_bLZMA = false;
        item.mDownloadKey = hash;
        insertWithListener(item, listener);

        final Handler handler = new Handler() {
            { sendMessage(obtainMessage()); }
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                HttpManager.this.update();
            }};

        return item.mTaskID;
    }

    // insert a POST task item into the queue
    public synchronized int post(String strUrl, Dictionary<String, Object> postBody,
                                 final HttpManagerListener listener, final AsyncTaskTransit transit, Dictionary<String, String> headers, int pri, boolean bJson, boolean bLZMA) {
        // Same as get, except the post flag is true and postBody travels on the item; finished
        // copies it into the result.
        Http item = new Http(transit, true, pri, strUrl, headers, postBody);
        item.executor = mExecutor;
        item.m_bJson = bJson;
        item.m_bLZMA = bLZMA;
        insertWithListener(item, listener);

        final Handler handler = new Handler() {
            { sendMessage(obtainMessage()); }
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                HttpManager.this.update();
            }};

        return item.mTaskID;
    }

    /**
     * Listeners receive HttpConnectionChange from update, request_network_change and
     * stopAllConnection, each time while this manager's lock is held. Vector keeps duplicates, so
     * a listener added twice is notified twice, and one removeDelegate removes only one copy.
     */
    public synchronized void addDelegate(HttpConnectionChangeListener listener) {
        mStateChange.addElement(listener);
    }
    public synchronized void removeDelegate(HttpConnectionChangeListener listener) {
        mStateChange.removeElement(listener);
    }

    public synchronized boolean IsConnecttion(int taskid) {
        // Only running connections count: a queued item with this ID returns false, as does ID 0.
        if(taskid!=0) {
            int count = mConnections.size();
            for (int i = 0; i < count; i++) {
                Http item = mConnections.elementAt(i);
                if(item.mTaskID==taskid) {
                    return true;
                }
            }
        }
        return false;
    }

    // recycle resources
    public synchronized void recyle() {
        // Once the executor is null, items later built by get, post or downloadImage get a null
        // executor.
        mExecutor.shutdownNow();
        mExecutor = null;

        // This runs before mStateChange is cleared below, so listeners still receive the final
        // state.
        stopAllConnection();

        mQueue.removeAllElements();
        mConnections.removeAllElements();
        mStateChange.removeAllElements();
    }

    // cancel all connections and queued items
    private synchronized void stopAllConnection() {
        // current timeout step1 connections
        int c = 0;
        // Nothing is removed inside this loop, so it walks by plain index and clears mConnections
        // afterwards.
        int sz = mConnections.size();
        for (int i = 0; i < sz; i++) {
            Http item = mConnections.elementAt(i);
            item.stop();
            item.mListener = null;
            item.mTimeoutStepListener = null;

            if(!item.m_bInvisible) {
                c++;
                if(item.mTimeoutStep==Http.TIMEOUT_STEP3) {
                    m_nTimeoutStep3--;
                } else if(item.mTimeoutStep==Http.TIMEOUT_STEP2) {
                    m_nTimeoutStep2--;
                }
            }
        }
        m_nTimeoutStep1 -= c;
        mConnections.removeAllElements();

        // current waittings
        c = 0;
        sz = mQueue.size();
        for (int i = 0; i < sz; i++) {
            Http item = mQueue.elementAt(i);
            if(!item.m_bInvisible) {
                c++;
            }
        }
        m_nWaitting -= c;
        mQueue.removeAllElements();

        // The counters are static, so items of other managers can keep this state above NONE.
        int ret = HTTP_MANAGER_STATE_NONE;
        if(m_nWaitting>0) {
            ret = HTTP_MANAGER_STATE_WAIT;
        }
        if(m_nTimeoutStep1>0) {
            if(m_nTimeoutStep3>0) {
                ret = HTTP_MANAGER_STATE_TIMEOUT_STEP3;
            } else if(m_nTimeoutStep2>0) {
                ret = HTTP_MANAGER_STATE_TIMEOUT_STEP2;
            } else {
                ret = HTTP_MANAGER_STATE_TIMEOUT_STEP1;
            }
        }
        for (HttpConnectionChangeListener listener : mStateChange) {
            listener.HttpConnectionChange(HttpManager.this, ret);
        }
    }

    // insert wrapper item & complete listener
    private synchronized void insertWithListener(final Http item, final HttpManagerListener listener) {
        // Progress callbacks pass the caller a new AsyncTaskTransit built from the item's transit.
        // finished removes the item from mConnections before the caller sees the result, then does
        // the counter bookkeeping.
        item.mListener = new Http.HttpListener() {
            @Override
            public void upload_progress(int current_pos, int total_size) {
                if (listener != null) {
                    listener.httpUploadProgress(current_pos, total_size, new AsyncTaskTransit(item.mTransit));
                }
            }
            @Override
            public void finished(int lErrorCode) {
                makeMeOutOfQueue(item);
                if (listener != null) {
                    // Puts the request body into the result, so httpFinished receives it together
                    // with the response.
                    item.mResult.mPostBody = item.mPostBody;
                    // item.mHttpCode is what arrives as httpFinished's error_code.
                    listener.httpFinished(HttpManager.this, item.mResult, item.mTransit, item.mHttpCode);
                }
                NotifyListenerFinished(item);
            }
            @Override
            public void download_progress(int current_pos, int total_size) {
                if (listener != null) {
                    listener.httpDownloadProgress(current_pos, total_size, new AsyncTaskTransit(item.mTransit));
                }
            }
        };

        item.mTimeoutStepListener = new TimeoutStepListener() {
            @Override
            public void TimeoutStepChanged(Http item) {
                HttpManager.this.request_network_change(item);
            }
        };

        // The ID is set before the item is queued, so every queued item has one by the time get or
        // post returns it.
        item.mTaskID = utils.generateUniqueID();

        // A higher mPriority runs earlier. The item goes before the first queued item of lower
        // priority, after any equal ones, so equal priorities keep their arrival order. Example:
        // queue 5,3,3 plus a new 3 gives 5,3,3,3; a new 4 gives 5,4,3,3.
        int sz = mQueue.size();
        for (int i = 0; i < sz; i++) {
            Http tmp = mQueue.elementAt(i);
            if (tmp != item && tmp.mPriority < item.mPriority) {
                mQueue.insertElementAt(item, i);

                if(!item.m_bInvisible) {
                    m_nWaitting++;
                }
                return;
            }
        }
        mQueue.addElement(item);
        if(!item.m_bInvisible) {
            m_nWaitting++;
        }
    }

    // delete current complete item from the connection list
    synchronized void makeMeOutOfQueue(final Http item) {
        // removeElement does nothing if a cancel already took the item out.
        mConnections.removeElement(item);
    }

    // when current completed then notify the owner
    synchronized void NotifyListenerFinished(final Http item) {
        // Runs after the caller's httpFinished. A visible item gives back the m_nTimeoutStep1
        // raised in update, plus the later step counter it holds.
        item.mListener = null;
        item.mTimeoutStepListener = null;

        if (!item.m_bInvisible) {
            m_nTimeoutStep1--;
            if (item.mTimeoutStep == Http.TIMEOUT_STEP3) {
                m_nTimeoutStep3--;
            } else if(item.mTimeoutStep==Http.TIMEOUT_STEP2) {
                m_nTimeoutStep2--;
            }
        }

        // process the queue again after a short delay
        final Handler handler = new Handler() {
            { sendMessageDelayed(obtainMessage(), 1000); }
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                HttpManager.this.update();
            }};
    }

    // when Socket Timeout, update current timeout step and notify the state listeners
    synchronized void request_network_change(Http item) {
        // Reaching TIMEOUT_STEP2 enters step2; reaching TIMEOUT_STEP3 moves from step2 to step3, so
        // each connection is counted in at most one of them.
        if(item.mTimeoutStep == Http.TIMEOUT_STEP3) {
            m_nTimeoutStep2--;
            m_nTimeoutStep3++;
        } else if(item.mTimeoutStep == Http.TIMEOUT_STEP2) {
            m_nTimeoutStep2++;
        }

        // Same rule as state(). Listeners are notified even when neither step counter changed.
        int ret = HTTP_MANAGER_STATE_NONE;
        if(m_nWaitting>0) {
            ret = HTTP_MANAGER_STATE_WAIT;
        }
        if(m_nTimeoutStep1>0) {
            if(m_nTimeoutStep3>0) {
                ret = HTTP_MANAGER_STATE_TIMEOUT_STEP3;
            } else if(m_nTimeoutStep2>0) {
                ret = HTTP_MANAGER_STATE_TIMEOUT_STEP2;
            } else {
                ret = HTTP_MANAGER_STATE_TIMEOUT_STEP1;
            }
        }
        for (HttpConnectionChangeListener listener : mStateChange) {
            listener.HttpConnectionChange(HttpManager.this, ret);
        }
    }

    // start queued items while connections are free, then notify the state listeners
    private synchronized void update() {
        // Takes items from the head, which insertWithListener keeps in priority order, until the
        // limit is reached or the queue is empty. Example: limit 2, with 1 running and 3 queued,
        // starts one item and leaves two waiting.
        while(mConnections.size() < m_nConnections && mQueue.size()>0) {
            Http item = mQueue.elementAt(0);
            // Listed before it connects: a fake or failed item finishes inside connect and takes
            // itself out of the list there.
            mConnections.addElement(item);
            item.connect();

            // The item is removed from the queue only after connect, and by element rather than by
            // index.
            mQueue.removeElement(item);

            if(!item.m_bInvisible) {
                // If the item finished inside connect, NotifyListenerFinished has already
                // decremented m_nTimeoutStep1, and this increment brings it back into balance.
                m_nTimeoutStep1++;
                m_nWaitting--;
            }
        }

        int ret = HTTP_MANAGER_STATE_NONE;
        if(m_nWaitting>0) {
            ret = HTTP_MANAGER_STATE_WAIT;
        }
        if(m_nTimeoutStep1>0) {
            if(m_nTimeoutStep3>0) {
                ret = HTTP_MANAGER_STATE_TIMEOUT_STEP3;
            } else if(m_nTimeoutStep2>0) {
                ret = HTTP_MANAGER_STATE_TIMEOUT_STEP2;
            } else {
                ret = HTTP_MANAGER_STATE_TIMEOUT_STEP1;
            }
        }
        for (HttpConnectionChangeListener listener : mStateChange) {
            listener.HttpConnectionChange(HttpManager.this, ret);
        }
    }
}
