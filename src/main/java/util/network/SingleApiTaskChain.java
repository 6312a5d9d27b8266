/*
 * Runs one API request as a task queue. Each constructor builds an APITask on Common's
 * mMultiTaskManager, with or without a post body, and adds it with AddTask(0, ...). The chain
 * listens to its own task; when the task finishes, it copies the task's mJson into its own mJson.
 */
package util.network;

import java.util.Dictionary;

import me.data.Common;

import util.task.TaskItem;
import util.task.TaskItemListener;
import util.task.TaskQueue;

/**
 * 單一API的任務類別
 */
public class SingleApiTaskChain extends TaskQueue implements TaskItemListener {
    public String mUrl = null;
    public Dictionary<String, Object> mPostBody = null;
    public Object mJson;

    /**
     * The chain holds exactly one API task, added with task tag 0.
     */
    public SingleApiTaskChain(String url) {
        mUrl = url;
        APITask item = new APITask(Common.GetSingletonsInstance().mMultiTaskManager, mUrl);
        item.mListener = this;
        AddTask(0, item);
    }

    public SingleApiTaskChain(String url, Dictionary<String, Object> post_body) {
        mUrl = url;
        mPostBody = post_body;
        APITask item = new APITask(Common.GetSingletonsInstance().mMultiTaskManager, mUrl, mPostBody);
        item.mListener = this;
        AddTask(0, item);
    }

    @Override
    public void TaskWillStart(TaskItem self) {

    }

    @Override
    public void TaskDidFinished(TaskItem self) {
        APITask item = (APITask) self;
        // mJson stays null until the task reports that it finished.
        mJson = item.mJson;
    }
}
