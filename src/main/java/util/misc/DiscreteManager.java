/*
 * Queues requests by URL for a subclass that supplies caching, a concurrency limit and the actual
 * requests, and fans each outcome out to every caller waiting on that URL. ScheduleTask either
 * returns cached data from GetDiscrete at once or enqueues a TaskItem with a fresh handle. It then
 * calls update, which starts at most one request per URL through DoTask while CanDo allows. The
 * shared listener routes progress and completion back to the running TaskItem through
 * httpParam.obj. finished converts the result with DiscreteFinished, notifies waiters and calls
 * update again. The Cancel overloads remove tasks by URL, handle or environment.
 */
package util.misc;

import java.lang.ref.ReferenceQueue;
import java.util.Vector;

import me.data.Data;
import util.network.HttpManager;
import util.network.HttpManagerListener;
import util.network.HttpResult;

public abstract
class DiscreteManager
{
	ReferenceQueue<DiscreteListener> phantomQueue= new ReferenceQueue<DiscreteListener>();
	/**
	 * Ends every queued task with Data.ERROR_CANCEL and clears its references; it does not call
	 * CancelTask.
	 */
	public void recyle()
	{
		// Always takes the head, so each task leaves the list before its listener runs.
		while (mTaskList.size() > 0)
		{
			TaskItem tmpParam = mTaskList.elementAt(0);
			mTaskList.removeElementAt(0);
			if (tmpParam.mListener != null)
			{
				DiscreteListener _listener = tmpParam.mListener;
				if (_listener != null)
					_listener.DiscreteFinished(this, null, tmpParam.mHandleID, tmpParam.mParam, Data.ERROR_CANCEL);//提示停止
			}
			tmpParam.mParam = null;
			tmpParam.mURL = null;
			tmpParam.mListener = null;
			tmpParam.mEnvironment = null;
		}
	}

	/**
	 * Matches waiting and running tasks alike, including ones that cancelATask left queued.
	 */
	public boolean IsScheduled(String url)
	{
		for (TaskItem item:mTaskList)
		{
			if (item.mURL.equals(url))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * A non-null return is cached data, and nothing is queued. On null the task was queued, and
	 * the caller learns its handle only through hRequesting[0]. A null url queues nothing and
	 * writes no handle.
	 */
	public
	Object ScheduleTask(String url, DiscreteListener listener, Object param, int[] environment, int[] hRequesting)
	{
		if (url == null)
		{
			return null;
		}
		Object data = GetDiscrete(url);
		if (data != null)
			return data;
		int iDownloadByte = 0;
		int iTotalDownload = 0;
		int iUploadByte = 0;
		int iTotalUploadByte = 0;
		// A new request for a URL already queued starts with that task's byte counts, so its
		// progress matches the shared transfer.
		for (TaskItem item:mTaskList)
		{
			if (item.mURL.equals(url))
			{
				iDownloadByte = item.mDownloadByte;
				iTotalDownload = item.mTotalByteNeedDownload;
				iUploadByte = item.mUploadByte;
				iTotalUploadByte = item.mTotalByteNeedUpload;
				break;
			}
		}

		TaskItem tmpParam = new TaskItem();
		tmpParam.mEnvironment = environment;
		tmpParam.mParam = param;
		tmpParam.m_bDownload = false;
		tmpParam.mTaskID = 0;

		if (listener != null)
		{
			tmpParam.mListener = listener;
		}

		tmpParam.mDownloadByte = iDownloadByte;
		tmpParam.mTotalByteNeedDownload = iTotalDownload;
		tmpParam.mUploadByte = iUploadByte;
		tmpParam.mTotalByteNeedUpload = iTotalUploadByte;
		tmpParam.mHandleID = utils.generateUniqueID();
		tmpParam.mURL = url;
		mTaskList.addElement(tmpParam);
		if (hRequesting != null && hRequesting.length > 0)
			hRequesting[0] = tmpParam.mHandleID;
		update();
		return null;
	}

	/**
	 * Returns {0, 0} when no queued task has this handle, for example after it finished or was
	 * cancelled.
	 */
	public int[] GetUploadProgress(int hRequesting)
	{
		/**************************************************
		IntPairArray
		**************************************************/
		int[] ret = new int[2];
		for (TaskItem item:mTaskList)
		{
			if (item.mHandleID == hRequesting)
			{
				ret[0] = item.mUploadByte;
				ret[1] = item.mTotalByteNeedUpload;
				break;
			}
		}
		return ret;
	}

	public int[] GetDownloadProgress(int hRequesting)
	{
		/**************************************************
		IntPairArray
		**************************************************/
		int[] ret = new int[2];
		for (TaskItem item:mTaskList)
		{
			if (item.mHandleID == hRequesting)
			{
				ret[0] = item.mDownloadByte;
				ret[1] = item.mTotalByteNeedDownload;
				break;
			}
		}
		return  ret;
	}

	/**
	 * Only tasks matching both url and environment are cancelled; a null url cancels nothing
	 * beyond what CleanReference does first.
	 */
	public void Cancel(int[] enviornment, String url)
	{
		CleanReference();
		Vector<TaskItem> cancellist = new Vector<TaskItem>();
		if (url != null)
		{
			for (int i = 0; i < mTaskList.size(); i++)
			{
				TaskItem item = mTaskList.elementAt(i);
				// The do/while(true) runs once, with each break as an early exit; after a removal,
				// i steps back so the next element is not skipped.
				do
				{
					if (item.mURL.equals(url) == false)
						break;
					if (Environment.CheckEnvironment(item.mEnvironment, enviornment) == false)
						break;
					if (cancelATask(item) == false)
						break;
					cancellist.add(item);
					mTaskList.removeElementAt(i);
					i--;
					break;
				} while(true);
			}
		}
		cancel(cancellist);
		return;
	}

	/**
	 * If IsDoingTask reports the task busy, it stays queued but its listener is still told of the
	 * cancel through cancelATask.
	 */
	public void Cancel(int hRequesting)
	{
		Vector<TaskItem> cancellist = new Vector<TaskItem>();
		for (int i = 0; i < mTaskList.size(); i++)
		{
			TaskItem item = mTaskList.elementAt(i);
			do
			{
				if (item.mHandleID != hRequesting)
					break;
				if (cancelATask(item) == false)
					break;
				cancellist.add(item);
				mTaskList.removeElementAt(i);
				i--;
				break;
			} while(true);
		}
		cancel(cancellist);
	}

	public void Cancel(int[] enviornment)
	{
		// Tasks without a listener are cleaned up only when the given environment matches the
		// current one.
		if (Environment.CheckEnvironment(enviornment, Environment.getEnvironment()))
		{
			CleanReference();
		}

		Vector<TaskItem> cancellist = new Vector<TaskItem>();
		for (int i = 0; i < mTaskList.size(); ++i)
		{
			TaskItem item = mTaskList.elementAt(i);
			do
			{
				if (Environment.CheckEnvironment(item.mEnvironment,enviornment) == false)
					break;
				if (cancelATask(item) == false)
					break;
				cancellist.add(item);
				mTaskList.removeElementAt(i);
				--i;
				break;
			} while(true);
		}
		cancel(cancellist);
	}

	/**
	 * Tries to cancel every task whose listener is gone.
	 */
	private void CleanReference()
	{
		Vector<TaskItem> cancellist = new Vector<TaskItem>();
		for (int i = 0; i < mTaskList.size(); ++i)
		{
			TaskItem item = mTaskList.elementAt(i);
			do
			{
				// This picks up tasks that cancelATask left queued without a listener, once
				// IsDoingTask no longer reports them busy.
				if (item.mListener != null)
					break;
				if (cancelATask(item) == false)
					break;
				cancellist.add(item);
				mTaskList.removeElementAt(i);
				--i;
				break;
			} while(true);
		}
		cancel(cancellist);
	}

	/**
	 * Scans in queue order, so earlier tasks start first. The scan stops at the first CanDo
	 * refusal and leaves later tasks for the next update call from ScheduleTask or finished.
	 */
	void update()
	{
		for (TaskItem item:mTaskList)
		{
			if (item.m_bDownload == false)
			{
				boolean bFount = false;
				/**************************************************
				查找是不是有同一个URL的处于Doing中。如果没有，那就Doing它。
				**************************************************/
				for (TaskItem tmp:mTaskList)
				{
					if (tmp.m_bDownload && tmp.mURL.equals(item.mURL))
					{
						bFount = true;
						break;
					}
				}
				if (bFount)
				{
					continue;
				}
				if (CanDo())
				{
					AsyncTaskTransit httpParam = new AsyncTaskTransit();
					// The TaskItem rides in httpParam.obj so the shared listener can find it in
					// callbacks.
					httpParam.obj = item;
					item.mTaskID = DoTask(item.mURL, listener, httpParam);
					item.m_bDownload = true;
				}
				else
				{
					break;
				}
			}
		}
	}

	/**
	 * httpParam.obj is the TaskItem that ran. A nonzero arg2 skips all notification, but update
	 * still runs so queued work continues.
	 */
	void finished(HttpManager queue,
		HttpResult result,
		AsyncTaskTransit httpParam,
		int iErrorCode)
	{
		TaskItem param = (TaskItem)(httpParam.obj);
		Vector<TaskItem> callbacklist = new Vector<TaskItem>();
		do
		{
			if (httpParam.arg2 != 0)
				break;
			// On success, every task for the URL is completed with Data.ERROR_SUCCESSFULL. On null
			// data, only the task that ran is failed with Data.ERROR_UNKNOW, and others with the same
			// URL start on the next update.
			Object data = DiscreteFinished(param.mURL, result, iErrorCode);
			if (data != null)
			{
				// Tasks are removed from mTaskList before any listener runs, so callbacks see the
				// list without the finished tasks.
				for (int i = 0; i < mTaskList.size(); i++)
				{
					TaskItem tmp = mTaskList.elementAt(i);
					if (tmp == param || tmp.mURL.equals(param.mURL))
					{
						callbacklist.addElement(tmp);
						mTaskList.removeElementAt(i);
						i--;
					}
				}
				for (int i = 0; i < callbacklist.size(); i++)
				{
					TaskItem lis = callbacklist.elementAt(i);
					if (lis.mListener != null)
					{
						DiscreteListener _listener = lis.mListener;
						if (_listener != null)
							_listener.DiscreteFinished(this, data, lis.mHandleID, lis.mParam, Data.ERROR_SUCCESSFULL);
					}
					// References are cleared after the callback, so a TaskItem still held
					// elsewhere keeps no listener or param alive.
					lis.mListener = null;
					lis.mURL = null;
					lis.mEnvironment = null;
					lis.mParam = null;
				}
			}
			else
			{
				for (int i = 0; i < mTaskList.size(); i++)
				{
					TaskItem tmp = mTaskList.elementAt(i);
					if (tmp == param)
					{
						callbacklist.addElement(tmp);
						mTaskList.removeElementAt(i);
						i--;
					}
				}
				for(int i = 0; i < callbacklist.size(); i++)
				{
					TaskItem lis = callbacklist.elementAt(i);
					if (lis.mListener != null)
					{
						DiscreteListener _listener = lis.mListener;
						if (_listener != null)
							_listener.DiscreteFinished(this, data, lis.mHandleID, lis.mParam, Data.ERROR_UNKNOW);
					}
					lis.mListener = null;
					lis.mURL = null;
					lis.mEnvironment = null;
					lis.mParam = null;
				}
			}
		} while(false);
		update();
	}

	/**
	 * Copies progress into the running task and every queued task for the same URL and notifies
	 * each listener, so all waiters see one shared transfer. A nonzero arg2 skips this.
	 */
	void uploadProgress(int iCurrentPos,
		int iTotalSize,
		AsyncTaskTransit httpParam)
	{
		TaskItem param = (TaskItem)(httpParam.obj);
		do
		{
			if(httpParam.arg2 != 0)
				break;
			for (int i = 0; i < mTaskList.size(); i++)
			{
				TaskItem item = mTaskList.elementAt(i);
				do
				{
					if(item != param && item.mURL.equals(param.mURL) == false)
						break;
					item.mUploadByte = iCurrentPos;
					item.mTotalByteNeedUpload = iTotalSize;
					if (item.mListener != null)
					{
						DiscreteListener _listener = item.mListener;
						if (_listener != null)
							_listener.queue_upload_progress(this, item.mHandleID, item.mParam, iCurrentPos, iTotalSize);
					}
					break;
				} while(true);
			}
		} while(false);
	}

	/**
	 * Same fan-out as uploadProgress, but for download byte counts.
	 */
	void downloadProgress(int iCurrentPos,
		int iTotalSize,
		AsyncTaskTransit httpParam)
	{
		TaskItem param = (TaskItem)(httpParam.obj);
		do
		{
			if(httpParam.arg2 != 0)
				break;
			for (int i = 0; i < mTaskList.size(); i++)
			{
				TaskItem item = mTaskList.elementAt(i);
				do
				{
					if(item != param && item.mURL.equals(param.mURL) == false)
						break;
					item.mDownloadByte = iCurrentPos;
					item.mTotalByteNeedDownload = iTotalSize;
					if(item.mListener != null)
					{
						DiscreteListener _listener = item.mListener;
						if (_listener != null)
							_listener.queue_download_progress(this, item.mHandleID, item.mParam, iCurrentPos, iTotalSize);
					}
					break;
				} while(true);
			}
		} while(false);
	}

	/**
	 * Notifies each item with Data.ERROR_CANCEL and clears its references; callers remove the
	 * items from mTaskList before passing them here.
	 */
	void cancel(Vector<TaskItem> list)
	{
		for (TaskItem item:list)
		{
			if (item.mListener != null)
			{
				DiscreteListener _listener = item.mListener;
				if (_listener != null)
					_listener.DiscreteFinished(this, null, item.mHandleID, item.mParam, Data.ERROR_CANCEL);
			}
			item.mListener = null;
			item.mEnvironment = null;
			item.mURL = null;
			item.mParam = null;
		}
	}

	/**
	 * Returns true when IsDoingTask is false, after calling CancelTask; the caller then removes
	 * the task and notifies it. Otherwise it notifies with Data.ERROR_CANCEL at once and returns
	 * false, and the task stays queued with no listener.
	 */
	boolean cancelATask(TaskItem task)
	{
		if (IsDoingTask(task.mTaskID) == false)
		{
			CancelTask(task.mTaskID);
			return true;
		}
		DiscreteListener lis = task.mListener;
		task.mListener = null;
		task.mEnvironment = null;
		if (lis != null)
		{
			DiscreteListener _listener = lis;
			if (_listener != null)
				_listener.DiscreteFinished(this, null, task.mHandleID, task.mParam, Data.ERROR_CANCEL);
		}
		task.mParam = null;
		return false;
	}

	/**
	 * Subclass hooks. CanDo gates starting another request, DoTask starts one and returns its id,
	 * and IsDoingTask and CancelTask act on that id. GetDiscrete returns cached data for a URL,
	 * and DiscreteFinished turns a finished result into data, where null counts as failure.
	 */
	protected abstract boolean CanDo();

	protected abstract void CancelTask(int iTaskID);

	protected abstract Object DiscreteFinished(String url, HttpResult result, int iErrorCode);

	protected abstract Object GetDiscrete(String url);

	protected abstract int DoTask(String url, HttpManagerListener listener, AsyncTaskTransit httpParam);

	protected abstract boolean IsDoingTask(int iTaskID);

	/**
	 * One listener instance serves every request; the task is identified through httpParam.obj,
	 * not through the listener.
	 */
	HttpManagerListener listener = new HttpManagerListener()
	{
		@Override
		public void httpUploadProgress(int iCurrentPos,
			int iTotalSize,
			AsyncTaskTransit httpParam)
		{
			uploadProgress(iCurrentPos, iTotalSize, httpParam);
		}

		@Override
		public void httpDownloadProgress(int iCurrentPos,
			int iTotalSize,
			AsyncTaskTransit httpParam)
		{
			downloadProgress(iCurrentPos, iTotalSize, httpParam);
		}

		@Override
		public void httpFinished(HttpManager queue,
			HttpResult result,
			AsyncTaskTransit httpParam,
			int iErrorCode)
		{
			finished(queue, result, httpParam, iErrorCode);
		}
	};

	/**
	 * One caller's request. mHandleID is the handle given to the caller and mTaskID is the id from
	 * DoTask, 0 before start. m_bDownload marks a task whose request has started, and the byte
	 * counts mirror the shared transfer for its URL.
	 */
	final
	class TaskItem
	{
		int mTaskID;
		boolean m_bDownload;
		int mHandleID;
		DiscreteListener mListener;
		int[] mEnvironment;
		Object mParam;
		String mURL;
		int mDownloadByte, mTotalByteNeedDownload;
		int mUploadByte, mTotalByteNeedUpload;
	};

	/**
	 * Tasks in scheduling order, both waiting and running; running ones have m_bDownload set to
	 * true.
	 */
	Vector<TaskItem> mTaskList = new Vector<TaskItem>();
}
