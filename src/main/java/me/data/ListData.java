/*
 * Keeps a paged list of JSON rows and runs its refresh, get-more and preload task queues in slots
 * of mTasks, indexed by the LIST_OPERATION constants. A caller starts an operation with a sequence
 * number, which is recorded in that slot's environment. CancleOperation removes the number and
 * frees the slot once no caller is left. When a queue finishes, taskQueueFinished finds its slot
 * and calls RefreshCallback or GetMoreCallback. These parse mRefreshJson or mGetMoreJson into
 * mList and mPreload, free the slot and notify listeners. Rows can be cached per account under the
 * key from getCacheKey.
 */
package me.data;

import android.text.TextUtils;

import me.app.MyApplication;

import util.misc.JsonUtils;
import util.misc.utils;
import util.network.APITask;
import util.task.TaskQueue;
import util.task.TaskQueueListener;

public abstract class ListData extends Data
  implements TaskQueueListener
{
  public static final int GET_MORE_OPERATION = 1;
  /**
   * This is not a real slot: CancleOperation and IsOperation treat it as meaning every slot.
   */
  public static final int LIST_OPERATION_ALL = 5;
  /**
   * Reported through InvokeCallback when rows change outside a fetch, such as on login or logout.
   */
  public static final int LIST_OPERATION_CHANGE = 4;
  public static final int LIST_OPERATION_GET_MORE = 2;
  public static final int LIST_OPERATION_PRELOAD = 3;
  public static final int LIST_OPERATION_REFRESH = 1;
  public static final int LIST_UPDATE_TYPE_CHANGE_ALL = 1;
  public static final int LIST_UPDATE_TYPE_INSERT = 3;
  public static final int LIST_UPDATE_TYPE_REMOVE = 4;
  public static final int LIST_UPDATE_TYPE_UPDATE = 2;
  public static final int REFRESH_OPERATION = 0;
  /**
   * The "additional" object of the last refresh or cache read, written back by SaveCache.
   */
  public Object mAdditional;
  /**
   * The string "cache" value from a refresh. While it is set, get-more pages by this token plus a
   * start offset instead of by stamp.
   */
  private String mCacheToken;
  public Object mGetMoreJson;
  /**
   * The "stamp" from the last response that had no string cache token. It is sent as &stamp= when
   * there is no token, and is 0 after Clean.
   */
  private long mLastStamp;
  /**
   * The visible rows. Every change builds a new array and assigns it here.
   */
  public Object[] mList = new Object[0];
  /**
   * Set from "more" == 1, but forced false by a page with no rows.
   */
  public boolean m_bHasMore;
  /**
   * The "place_holder" of the last response, echoed in get-more queries when it is not empty.
   */
  private String mPlaceHolder;
  /**
   * Rows fetched ahead but not yet shown. GetMore moves them into mList without a network call.
   */
  public Object[] mPreload = new Object[0];
  protected Object mRefreshJson;
  public int mStatus;
  /**
   * A non-null slot means that operation is running. Its mEnvironment holds the caller sequence
   * numbers waiting on it.
   */
  TaskChainItem[] mTasks = new TaskChainItem[32];

  /**
   * Returns to the no-data state. It leaves mTasks and mPlaceHolder alone, so running queues carry
   * on, and callers set mStatus again afterwards.
   */
  public void Clean()
  {
    this.mList = new Object[0];
    this.mPreload = new Object[0];
    this.mAdditional = null;
    this.m_bHasMore = false;
    this.mLastStamp = 0L;
    this.mCacheToken = null;
    this.mStatus = STATUS_NO_CONNECT_AND_NO_DATA;
    System.gc();
  }

  /**
   * Detaches one caller. The queue is cleaned and its slot freed only when no caller is left, so
   * one caller cancelling does not stop a fetch that others still wait on. No callback is fired.
   */
  public void CancleOperation(int operation, int seq)
  {
    if (operation == LIST_OPERATION_ALL)
    {
      for (int i = 0; i < this.mTasks.length; i++)
      {
        if (this.mTasks[i] != null)
        {
          this.mTasks[i].mEnvironment.removeElement(Integer.valueOf(seq));
          if (this.mTasks[i].mEnvironment.size() == 0)
          {
            this.mTasks[i].task.clean();
            this.mTasks[i] = null;
          }
        }
      }
    }
    else if (this.mTasks[operation] != null)
    {
      this.mTasks[operation].mEnvironment.removeElement(Integer.valueOf(seq));
      if (this.mTasks[operation].mEnvironment.size() == 0)
      {
        this.mTasks[operation].task.clean();
        this.mTasks[operation] = null;
      }
    }
  }

  /**
   * Starts a refresh queue only when none is running; otherwise seq just joins the running one.
   */
  public void Refresh(int seq)
  {
    if (this.mTasks[LIST_OPERATION_REFRESH] == null)
    {
      this.mTasks[LIST_OPERATION_REFRESH] = new TaskChainItem();
      this.mTasks[LIST_OPERATION_REFRESH].task = GenRefreshTaskChain();
      this.mTasks[LIST_OPERATION_REFRESH].task.start(null);
      this.mTasks[LIST_OPERATION_REFRESH].task.mListener = this;
      InvokeOpeChange(LIST_OPERATION_REFRESH, true);
    }
    Integer seqValue = Integer.valueOf(seq);
    // Removing before adding keeps each seq listed once: calling Refresh(7) twice leaves a single
    // 7.
    this.mTasks[LIST_OPERATION_REFRESH].mEnvironment.removeElement(seqValue);
    this.mTasks[LIST_OPERATION_REFRESH].mEnvironment.addElement(seqValue);
  }

  /**
   * Returns true when a get-more is running after this call, with seq joined to it. A new one
   * starts only if no preload, get-more or refresh is running and more rows exist. If preloaded
   * rows wait, no request is made and they are merged instead. Returns false when nothing runs,
   * for example while a preload is in flight.
   */
  public boolean GetMore(int seq)
  {
    boolean result = true;
    if ((this.mTasks[LIST_OPERATION_PRELOAD] == null) && (this.mTasks[LIST_OPERATION_GET_MORE] == null) && (this.mTasks[LIST_OPERATION_REFRESH] == null) && (IsHaveMore()))
    {
      boolean needFetch = false;
      if (this.mPreload.length == 0)
      {
        needFetch = true;
      }
      else
      {
        // Preloaded rows exist: run a placeholder task and merge them when it finishes
        TaskQueue queue = new TaskQueue();
        // The URL is not a real endpoint, and PreloadCallback never reads the queue's error. The
        // queue only gets the merge called after the queue completes.
        APITask fakeTask = new APITask(Common.GetSingletonsInstance().mMultiTaskManager, "http://fake");
        queue.AddTask(0, fakeTask);
        // The slot is filled before start, so IsOperation reports the get-more as running at once.
        this.mTasks[LIST_OPERATION_GET_MORE] = new TaskChainItem();
        queue.start(null);
        queue.mListener = new TaskQueueListener()
        {
          public void taskQueueFinished(TaskQueue finishedQueue, Object obj)
          {
            ListData.this.PreloadCallback();
          }
        };
        this.mTasks[LIST_OPERATION_GET_MORE].task = queue;
      }
      if (needFetch)
      {
        TaskQueue queue = GenGetMoreTaskChain();
        // The start argument false marks a visible page; Preload starts the same chain with true.
        queue.start(Boolean.valueOf(false));
        queue.mListener = this;
        this.mTasks[LIST_OPERATION_GET_MORE] = new TaskChainItem();
        this.mTasks[LIST_OPERATION_GET_MORE].task = queue;
      }
    }
    Integer seqValue = Integer.valueOf(seq);
    if (this.mTasks[LIST_OPERATION_GET_MORE] != null)
    {
      this.mTasks[LIST_OPERATION_GET_MORE].mEnvironment.removeElement(seqValue);
      this.mTasks[LIST_OPERATION_GET_MORE].mEnvironment.addElement(seqValue);
    }
    else
    {
      result = false;
    }
    return result;
  }

  /**
   * Works like GetMore, but starts only while mPreload is empty. With preloaded rows already
   * waiting, nothing starts and it returns false.
   */
  public boolean Preload(int seq)
  {
    boolean result = true;
    if ((this.mTasks[LIST_OPERATION_PRELOAD] == null) && (this.mTasks[LIST_OPERATION_GET_MORE] == null) && (this.mTasks[LIST_OPERATION_REFRESH] == null) && (IsHaveMore()))
    {
      boolean needFetch = false;
      if (this.mPreload.length == 0)
        needFetch = true;
      if (needFetch)
      {
        TaskQueue queue = GenGetMoreTaskChain();
        queue.start(Boolean.valueOf(true));
        queue.mListener = this;
        this.mTasks[LIST_OPERATION_PRELOAD] = new TaskChainItem();
        this.mTasks[LIST_OPERATION_PRELOAD].task = queue;
      }
    }
    Integer seqValue = Integer.valueOf(seq);
    if (this.mTasks[LIST_OPERATION_PRELOAD] != null)
    {
      this.mTasks[LIST_OPERATION_PRELOAD].mEnvironment.removeElement(seqValue);
      this.mTasks[LIST_OPERATION_PRELOAD].mEnvironment.addElement(seqValue);
    }
    else
    {
      result = false;
    }
    return result;
  }

  public int GetStatus()
  {
    return this.mStatus;
  }

  /**
   * LIST_OPERATION_ALL asks whether any slot is busy; any other value checks that slot alone.
   */
  public boolean IsOperation(int operation)
  {
    if (operation == LIST_OPERATION_ALL)
    {
      for (int i = 0; i < this.mTasks.length; i++)
      {
        if (this.mTasks[i] != null)
          return true;
      }
      return false;
    }
    return this.mTasks[operation] != null;
  }

  public boolean IsHaveMore()
  {
    return this.m_bHasMore;
  }

  /**
   * Adds the row at the tail. mPreload is untouched, so preloaded rows merged later land after it.
   */
  public void InsertRow(Object row)
  {
    this.mStatus = STATUS_HAVE_DATA;
    Object[] items = new Object[this.mList.length + 1];
    System.arraycopy(this.mList, 0, items, 0, this.mList.length);
    items[this.mList.length] = row;
    this.mList = items;
  }

  /**
   * Shifts every row one place right and puts the new row at index 0.
   */
  public void InsertRowToHead(Object row)
  {
    Object[] items = new Object[this.mList.length + 1];
    System.arraycopy(this.mList, 0, items, 1, this.mList.length);
    items[0] = row;
    this.mList = items;
    this.mStatus = STATUS_HAVE_DATA;
  }

  /**
   * An index outside the range is ignored. For example, length 3 and index 1 copies row 0, then
   * row 2 into place 1, leaving length 2. The status becomes EMPTY only when no rows and no more
   * pages remain.
   */
  public void RemoveRow(int index)
  {
    if ((index >= 0) && (index < this.mList.length))
    {
      this.mList[index] = null;
      Object[] items = new Object[this.mList.length - 1];
      System.arraycopy(this.mList, 0, items, 0, index);
      System.arraycopy(this.mList, index + 1, items, index, this.mList.length - 1 - index);
      this.mList = items;
      if ((this.mList.length == 0) && (!this.m_bHasMore))
        this.mStatus = STATUS_EMPTY;
    }
  }

  protected abstract TaskQueue GenGetMoreTaskChain();

  protected abstract TaskQueue GenRefreshTaskChain();

  /**
   * The file name is the account's person ID, "_", and the key, so each account reads its own
   * file. A missing or unparseable file leaves the state as it was. With no key, the list is reset
   * to no data instead.
   */
  public void LoadCache()
  {
    String key = getCacheKey();
    if (!TextUtils.isEmpty(key))
    {
      Object json = null;
      key = this.mTransit.mAccount.getPersonID() + "_" + key;
      String jsonString = MyApplication.mFileManager.ReadStringFormFile(key);
      if (jsonString != null)
        json = JsonUtils.Parse(jsonString);
      if (json != null)
      {
        ReadResult(json);
        // Only mList is counted here, since ReadResult leaves mPreload empty.
        if (this.mList.length > 0)
          this.mStatus = STATUS_HAVE_DATA;
        else
          this.mStatus = STATUS_EMPTY;
        this.mAdditional = JsonUtils.getObject(JsonUtils.getObject(json, "result"), "additional");
        this.m_bHasMore = JsonUtils.getInteger(JsonUtils.getObject(json, "result"), "more", 0) == 1;
      }
    }
    else
    {
      this.mList = new Object[0];
      this.mPreload = new Object[0];
      this.m_bHasMore = false;
      this.mStatus = STATUS_NO_CONNECT_AND_NO_DATA;
    }
  }

  /**
   * Writes only while the status is HAVE_DATA, and leaves out mPreload, the cache token, the stamp
   * and the place holder. A list read back by LoadCache therefore pages with stamp 0 until it is
   * refreshed.
   */
  public void SaveCache()
  {
    if (this.mStatus == STATUS_HAVE_DATA)
    {
      Object array = JsonUtils.New(true);
      for (int j = 0; j < this.mList.length; j++)
        JsonUtils.add(this.mList[j], array);
      Object data = JsonUtils.New(false);
      // Written in the refresh response's shape, which LoadCache reads.
      JsonUtils.setObject(data, "list", array);
      JsonUtils.setInteger(data, "more", this.m_bHasMore ? 1 : 0);
      JsonUtils.setObject(data, "additional", this.mAdditional);
      Object root = JsonUtils.New(false);
      JsonUtils.setObject(root, "result", data);
      SaveData(root);
    }
  }

  /**
   * Writes any JSON under the same per-account file name as LoadCache, and does nothing without a
   * key. RefreshCallback stores the raw response through here, token and stamp included.
   */
  void SaveData(Object json)
  {
    String key = getCacheKey();
    if (!TextUtils.isEmpty(key))
    {
      String jsonString = JsonUtils.Encode(json);
      key = this.mTransit.mAccount.getPersonID() + "_" + key;
      MyApplication.mFileManager.WriteStringToFile(key, jsonString);
    }
  }

  /**
   * Removes the per-account cache file; does nothing when getCacheKey gives an empty key.
   */
  public void deleteCache()
  {
    String key = getCacheKey();
    if (!TextUtils.isEmpty(key))
    {
      key = this.mTransit.mAccount.getPersonID() + "_" + key;
      MyApplication.mFileManager.deleteDataToFile(key);
    }
  }

  /**
   * Example with 20 shown, 10 preloaded and a page of 10: with preload set, mList becomes 30 and
   * mPreload holds the 10 new rows; without it, mList becomes 40 and mPreload is emptied. An empty
   * page changes no rows and ends paging.
   */
  void AppendResult(boolean preload, Object dataRoot)
  {
    this.m_bHasMore = JsonUtils.getInteger(dataRoot, "more", 0) == 1;
    Object listObject = JsonUtils.getObject(dataRoot, "list");
    int count = JsonUtils.length(listObject);
    if (count > 0)
    {
      if (preload)
      {
        // Previously preloaded rows become visible; the new rows are held back as preload
        Object[] items = new Object[this.mList.length + this.mPreload.length];
        System.arraycopy(this.mList, 0, items, 0, this.mList.length);
        System.arraycopy(this.mPreload, 0, items, this.mList.length, this.mPreload.length);
        this.mList = items;
        this.mPreload = new Object[count];
        for (int k = 0; k < count; k++)
        {
          Object row = JsonUtils.getObject(listObject, k);
          this.mPreload[k] = row;
        }
      }
      else
      {
        Object[] items = new Object[count + this.mList.length + this.mPreload.length];
        System.arraycopy(this.mList, 0, items, 0, this.mList.length);
        System.arraycopy(this.mPreload, 0, items, this.mList.length, this.mPreload.length);
        for (int j = 0; j < count; j++)
        {
          Object row = JsonUtils.getObject(listObject, j);
          items[j + this.mList.length + this.mPreload.length] = row;
        }
        this.mList = items;
        this.mPreload = new Object[0];
      }
    }
    else
    {
      this.m_bHasMore = false;
    }
  }

  /**
   * A null root is ignored. Clean runs first, so exactly one of the token and the stamp is taken
   * from this response and the other keeps its reset value of null or 0.
   */
  void ReadResult(Object jsonRoot)
  {
    if (jsonRoot != null)
    {
      Object dataRoot = JsonUtils.getObject(jsonRoot, "result");
      Clean();
      this.mAdditional = JsonUtils.getObject(dataRoot, "additional");
      AppendResult(false, dataRoot);
      if (JsonUtils.getType(dataRoot, "cache") == JsonUtils.TYPE_STRING)
        this.mCacheToken = JsonUtils.getString(dataRoot, "cache", null);
      else
        this.mLastStamp = JsonUtils.getLong(dataRoot, "stamp", 0L);
      this.mPlaceHolder = JsonUtils.getString(dataRoot, "place_holder", "");
    }
  }

  /**
   * On success the rows are replaced and the raw response is cached. On failure existing rows
   * stay, and only a no-data status turns into a network error. The slot is freed and the
   * operation change is sent before the result callback.
   */
  void RefreshCallback(int error)
  {
    if (error == ERROR_SUCCESSFULL)
    {
      ReadResult(this.mRefreshJson);
      SaveData(this.mRefreshJson);
      if (this.mList.length + this.mPreload.length > 0)
        this.mStatus = STATUS_HAVE_DATA;
      else
        this.mStatus = STATUS_EMPTY;
    }
    else if (this.mStatus == STATUS_NO_CONNECT_AND_NO_DATA)
    {
      this.mStatus = STATUS_NETWORK_ERROR_AND_NO_DATA;
    }
    // Captured before mRefreshJson is cleared, so GetError can still read the response.
    Object json = this.mRefreshJson;
    this.mTasks[LIST_OPERATION_REFRESH].task.clean();
    this.mTasks[LIST_OPERATION_REFRESH] = null;
    this.mRefreshJson = null;
    InvokeOpeChange(LIST_OPERATION_REFRESH, false);
    InvokeCallback(error, LIST_OPERATION_REFRESH, JsonUtils.GetError(json, error), null);
  }

  /**
   * On failure, rows and paging state stay as they were. The preload flag picks which slot is
   * freed and which operation is reported. The cache token is never changed here; the stamp is
   * updated only for responses without a string cache.
   */
  void GetMoreCallback(int error, boolean preload)
  {
    if (error == ERROR_SUCCESSFULL)
    {
      Object dataRoot = JsonUtils.getObject(this.mGetMoreJson, "result");
      this.mPlaceHolder = JsonUtils.getString(dataRoot, "place_holder", "");
      AppendResult(preload, dataRoot);
      if (JsonUtils.getType(dataRoot, "cache") != JsonUtils.TYPE_STRING)
        this.mLastStamp = JsonUtils.getLong(dataRoot, "stamp", 0L);
    }
    Object json = this.mGetMoreJson;
    if (preload)
    {
      this.mTasks[LIST_OPERATION_PRELOAD].task.clean();
      this.mTasks[LIST_OPERATION_PRELOAD] = null;
      InvokeCallback(error, LIST_OPERATION_PRELOAD, JsonUtils.GetError(json, error), null);
      return;
    }
    this.mTasks[LIST_OPERATION_GET_MORE].task.clean();
    this.mTasks[LIST_OPERATION_GET_MORE] = null;
    InvokeCallback(error, LIST_OPERATION_GET_MORE, JsonUtils.GetError(json, error), null);
  }

  /**
   * Moves every preloaded row to the end of mList and always reports success. m_bHasMore is left
   * as the page that filled mPreload set it.
   */
  void PreloadCallback()
  {
    Object[] items = new Object[this.mList.length + this.mPreload.length];
    System.arraycopy(this.mList, 0, items, 0, this.mList.length);
    System.arraycopy(this.mPreload, 0, items, this.mList.length, this.mPreload.length);
    this.mList = items;
    this.mPreload = new Object[0];
    this.mTasks[LIST_OPERATION_GET_MORE].task.clean();
    this.mTasks[LIST_OPERATION_GET_MORE] = null;
    InvokeCallback(ERROR_SUCCESSFULL, LIST_OPERATION_GET_MORE, null, null);
  }

  protected abstract boolean MessageHandler(String message, int param1, int param2, Object[] params);

  /**
   * The subclass sees the message first. Login and logout are handled only when it returns true,
   * and only for this very account object, compared by reference. A param that is not an array
   * reaches the subclass as null.
   */
  public void messageHandler(String message, int param1, int param2, Object param)
  {
    Object[] params = param instanceof Object[] ? (Object[]) param : null;
    if (MessageHandler(message, param1, param2, params))
      if (message.equals("logout"))
      {
        if (this.mTransit.mAccount == params[0])
        {
          Clean();
          InvokeCallback(ERROR_SUCCESSFULL, LIST_OPERATION_CHANGE, null, null);
        }
      }
      else if (message.equals("login"))
        if (this.mTransit.mAccount == params[0])
        {
          // The cache is reloaded because the file name depends on the account's person ID.
          LoadCache();
          InvokeCallback(ERROR_SUCCESSFULL, LIST_OPERATION_CHANGE, null, null);
        }
  }

  /**
   * Null by default, which turns off LoadCache, SaveData and deleteCache for subclasses that do
   * not override it.
   */
  protected String getCacheKey()
  {
    return null;
  }

  /**
   * Cleans every running queue without firing callbacks, then resets the rows before the base
   * class recycles.
   */
  public void recyle()
  {
    for (int i = 0; i < this.mTasks.length; i++)
    {
      if (this.mTasks[i] != null)
      {
        this.mTasks[i].task.clean();
        this.mTasks[i] = null;
      }
    }
    Clean();
    super.recyle();
  }

  /**
   * A queue is told apart by its slot, since a failed queue reports a null start argument; the
   * placeholder queue has its own listener and never reaches here.
   */
  public void taskQueueFinished(TaskQueue task, Object obj)
  {
    // A finished queue that is no longer in any slot, for example one already cancelled, is
    // ignored.
    if ((this.mTasks[LIST_OPERATION_REFRESH] != null) && (this.mTasks[LIST_OPERATION_REFRESH].task == task))
      RefreshCallback(task.GetError());
    else if ((this.mTasks[LIST_OPERATION_GET_MORE] != null) && (this.mTasks[LIST_OPERATION_GET_MORE].task == task))
      GetMoreCallback(task.GetError(), false);
    else if ((this.mTasks[LIST_OPERATION_PRELOAD] != null) && (this.mTasks[LIST_OPERATION_PRELOAD].task == task))
      GetMoreCallback(task.GetError(), true);
  }

  /**
   * With a token, a token "abc" with 20 shown and 10 preloaded rows adds "&cache=abc&start=30".
   * Without one it adds "&stamp=" and mLastStamp. The place holder is appended as stored.
   */
  protected void AppendGetMoreKeyValues(StringBuffer buffer)
  {
    if (this.mCacheToken != null)
    {
      buffer.append("&cache=");
      buffer.append(utils.URLEncode(this.mCacheToken));
      buffer.append("&start=");
      buffer.append(this.mList.length + this.mPreload.length);
    }
    else
    {
      buffer.append("&stamp=");
      buffer.append(this.mLastStamp);
    }
    if (!TextUtils.isEmpty(this.mPlaceHolder))
      buffer.append("&place_holder=").append(this.mPlaceHolder);
  }
  /**
   * The stamp that the next get-more will send.
   */
  protected long getLastTimeStamp() {
    return this.mLastStamp;
  }
}
