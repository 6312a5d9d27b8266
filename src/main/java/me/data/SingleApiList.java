/*
 * Builds one task chain per list page from the subclass's URL, either as a GET or as a POST with a
 * form body. Each finished chain's JSON is stored in the refresh or the get-more slot before
 * ListData's completion handling runs.
 */
package me.data;

import java.util.Dictionary;
import java.util.Hashtable;

import util.network.SingleApiTaskChain;
import util.task.TaskQueue;

/**
 * A server list loaded by one API call per page: getAPI gives the URL for REFRESH_OPERATION or
 * GET_MORE_OPERATION, and usePostRequest sends updatePostBody's fields by POST.
 */
public abstract class SingleApiList extends ListData {

    protected abstract StringBuffer getAPI(int command_id);

    protected abstract void updatePostBody(Dictionary<String, Object> post_body, int command_id);

    protected abstract boolean usePostRequest();

    private TaskQueue genTaskChain(StringBuffer url, int command_id) {
        if (usePostRequest()) {
            // Hashtable accepts no null keys or values, so updatePostBody must put only non-null
            // entries.
            Dictionary<String, Object> body = new Hashtable<String, Object>();
            updatePostBody(body, command_id);
            return new SingleApiTaskChain(url.toString(), body);
        }
        return new SingleApiTaskChain(url.toString());
    }

    @Override
    protected TaskQueue GenRefreshTaskChain() {
        return genTaskChain(getAPI(REFRESH_OPERATION), REFRESH_OPERATION);
    }

    @Override
    protected TaskQueue GenGetMoreTaskChain() {
        StringBuffer url = getAPI(GET_MORE_OPERATION);
        // Only the get-more URL gets the AppendGetMoreKeyValues additions; refresh uses the bare
        // URL.
        AppendGetMoreKeyValues(url);
        return genTaskChain(url, GET_MORE_OPERATION);
    }

    @Override
    protected boolean MessageHandler(String message, int param1, int param2, Object[] params) {
        return true;
    }

    @Override
    public void taskQueueFinished(TaskQueue task, Object obj) {
        // A chain that matches the refresh item's task is the refresh; any other finished chain is
        // taken as get-more.
        if (mTasks[LIST_OPERATION_REFRESH] != null && mTasks[LIST_OPERATION_REFRESH].task == task) {
            mRefreshJson = ((SingleApiTaskChain) task).mJson;
        } else {
            mGetMoreJson = ((SingleApiTaskChain) task).mJson;
        }
        super.taskQueueFinished(task, obj);
    }
}
