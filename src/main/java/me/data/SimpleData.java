package me.data;

import me.app.MyApplication;

import util.misc.JsonUtils;
import util.network.SingleApiTaskChain;
import util.task.TaskQueue;
import util.task.TaskQueueListener;

/**
 * One JSON object loaded by a single API call (the counterpart of ListData for lists); a non-null
 * getCacheFileKey keeps it on disk.
 */
public abstract class SimpleData extends Data implements TaskQueueListener {
    protected Object data;
    private SingleApiTaskChain mRefresh;

    protected abstract String getCacheFileKey();

    protected abstract SingleApiTaskChain refresh_operation();

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /** Repeated calls join the running refresh; seq is the caller's tag. */
    public void refresh(int seq) {
        // While a refresh runs, further calls start nothing; its one finish notifies the
        // listeners.
        if (mRefresh == null) {
            mRefresh = refresh_operation();
            mRefresh.mListener = this;
            mRefresh.start(null);
        }
    }

    /** Listeners get the server's code; on success data is the response's result. */
    @Override
    public void taskQueueFinished(TaskQueue task, Object obj) {
        int error = task.GetError();
        Object json = ((SingleApiTaskChain) task).mJson;
        // Error and JSON are read before clean(). mRefresh is cleared before the callback, so a
        // listener may start the next refresh from inside it.
        task.clean();
        mRefresh = null;
        // On failure the previous data stays.
        if (error == ERROR_SUCCESSFULL) {
            setData(JsonUtils.getObject(json, "result"));
        }
        InvokeCallback(error, 0, JsonUtils.GetError(json, error), null);
    }

    public void loadCache() {
        String key = getCacheFileKey();
        if (key != null) {
            // Replaces data with whatever the cache file parses to.
            data = JsonUtils.Parse(MyApplication.mFileManager.ReadStringFormFile(key));
        }
    }

    public void saveCache() {
        String key = getCacheFileKey();
        // Null data writes nothing, so an older cache file is kept.
        if (key != null && data != null) {
            MyApplication.mFileManager.WriteStringToFile(key, JsonUtils.Encode(data));
        }
    }

    @Override
    public void recyle() {
        // A running refresh is cleaned before the base class recycles.
        if (mRefresh != null) {
            mRefresh.clean();
            mRefresh = null;
        }
        super.recyle();
    }
}
