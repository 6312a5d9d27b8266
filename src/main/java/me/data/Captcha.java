/*
 * Serializes captcha validations. Each start validate message becomes a string dictionary keyed by
 * task id; at most one is current and the rest wait in a FIFO queue, one entry per task. Callers
 * fetch the current image with GetValidateCode, submit a code with EnterValidateCode or drop it
 * with CancelValidate. HTTP results return through httpFinished, where transit mask 2 marks the
 * image download and mask 4 the submit path. Listeners get VALIDATE_START while a validation is
 * current, VALIDATE_GETCODE after a download and VALIDATE_COMPELETE after a result.
 */
package me.data;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Vector;

import util.misc.AsyncTaskTransit;
import util.network.APIManager;
import util.network.HttpManager;
import util.network.HttpManagerListener;
import util.network.HttpResult;

public class Captcha extends Data implements HttpManagerListener {
	
	public static final int VALIDATE_START = 0;
	public static final int VALIDATE_GETCODE = 1;
	public static final int VALIDATE_COMPELETE = 2;

    /**
     * Keys of each validation dictionary; the task id is stored as decimal text and parsed back
     * with Integer.parseInt.
     */
    private static final String KEY_ID      = "o";
    private static final String KEY_RCODE   = "r";
    private static final String KEY_ACTION  = "u";
    private static final String KEY_IMGURL  = "i";

    Dictionary<String, String> mCurrentValidate;
    Vector<Dictionary<String, String>> mAllValidateCode = new Vector<Dictionary<String,String>>();

	byte[] mValidateImageData;
	int mConnections;

	@Override
	public void recyle() {
		super.recyle();
		mCurrentValidate = null;
		mAllValidateCode = null;
	}
	
	/**
	 * Only VALIDATE_GETCODE can be cancelled, by passing a transit with mask 2, the mask of the
	 * image download; any other op returns false and does nothing.
	 */
	public boolean CancelOperation(int op) {
		boolean result = true;
		AsyncTaskTransit transit = new AsyncTaskTransit();
		if (op == VALIDATE_GETCODE) {
			transit.mask = 2;
			Common.GetSingletonsInstance().mHttp.cancelWithTransit(transit);
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Returns true once the download is queued, not when it finishes; the image reaches
	 * mValidateImageData through httpFinished.
	 */
	public boolean GetValidateCode() {
		boolean result = false;
		if (mCurrentValidate != null) {
			AsyncTaskTransit transit = new AsyncTaskTransit();
			transit.mask = 2;
			Common.GetSingletonsInstance().mHttp.get(mCurrentValidate.get(KEY_IMGURL), 
					this, transit, null, 2, false, false);
			result = true;
		}
		return result;
	}

	public boolean EnterValidateCode(String code) {
		boolean result = false;
		if (mCurrentValidate != null) {
			int task = Integer.parseInt(mCurrentValidate.get(KEY_ID));
			String rcode = mCurrentValidate.get(KEY_RCODE);
			String action = mCurrentValidate.get(KEY_ACTION);
			if (APIManager.SetValidateCodeRcodeAction(task, code, rcode, action)) {
                result = true;
            }
			else
			{
			    //might be an www error. ignore this operation
                AsyncTaskTransit transit = new AsyncTaskTransit();
                // The completion of this request reaches httpFinished under mask 4, which reports
                // VALIDATE_COMPELETE with code 0 and keeps the current validation.
                transit.mask = 4;
                Common.GetSingletonsInstance().mHttp.get("http://fake", this, transit, null, 2, false, false);	//workround
			}
		}
		return result;
	}

	public boolean CancelValidate() {
		boolean result = false;
		if (mCurrentValidate != null)
		{
			int task = Integer.parseInt(mCurrentValidate.get(KEY_ID));
			AsyncTaskTransit transit = new AsyncTaskTransit();
			transit.mask = 4;
			Common.GetSingletonsInstance().mHttp.cancelWithTransit(transit);
			// The pending mask-4 request is cancelled and the slot cleared before update runs, so
			// update promotes the next queued validation.
			mCurrentValidate = null;
			result = APIManager.CancelValidate(task);
			update();
	    }
		return result;
	}

	public byte[] GetValidatePictureImageData() {
		return mValidateImageData;
	}
	
	/**
	 * Promotes the queue head only when no validation is current, then fires VALIDATE_START for
	 * whatever is current. A request queued behind an active one therefore re-announces the active
	 * one.
	 */
	void update() {
		if (mCurrentValidate == null) {
			if (mAllValidateCode.size() > 0) {
				mCurrentValidate = mAllValidateCode.elementAt(0);
				mAllValidateCode.removeElementAt(0);
			}
		}

		if (mCurrentValidate != null) {
			InvokeCallback(ERROR_SUCCESSFULL, VALIDATE_START, null, null);
		}		
	}
	
	@Override
	public void messageHandler(String message, int param1, int param2, Object param) {
		// A start validate message carries an array of Integer task id, rcode, action and image
		// URL.
		Object[] params = param instanceof Object[] ? (Object[]) param : null;
		if (message.equals("start validate")) {
			int task_id = ((Integer)params[0]).intValue();
			String rcode = (String)params[1];
			String action = (String)params[2];
			String img_url = (String)params[3];
			
			// A repeat for the current task refreshes its fields in place without a new callback.
			if (mCurrentValidate != null && task_id == Integer.parseInt(mCurrentValidate.get(KEY_ID)))
            {
                mCurrentValidate.put(KEY_RCODE, rcode);
                mCurrentValidate.put(KEY_ACTION, action);
				mCurrentValidate.put(KEY_IMGURL, img_url);
				return;
			}
			Dictionary<String, String> js = new Hashtable<String, String>();
			js.put(KEY_ID, "" + task_id);
			js.put(KEY_RCODE, rcode);
			js.put(KEY_ACTION, action);
			js.put(KEY_IMGURL, img_url);
			int count = mAllValidateCode.size();
			// replace a queued request for the same task instead of queueing it twice
			for (int i = 0; i < count; ++i)
			{
				if (Integer.parseInt(mAllValidateCode.elementAt(i).get(KEY_ID)) == task_id) {
					mAllValidateCode.setElementAt(js, i);
					js = null;
					break;
				}
			}
			if (js != null) {
				mAllValidateCode.addElement(js);
			}
			update();
		} else if (message.equals("validate compelete")) {
			if (mCurrentValidate != null) {
				// Only a param1 of 1 frees the slot. Other codes keep the current validation so
				// the code can be entered again, and param1 is passed on as the error code.
				if (param1 == 1) {
					mCurrentValidate = null;
				}
				InvokeCallback(param1, VALIDATE_COMPELETE, "verify error", null);
				// A freed slot goes to the next queued validation.
				if (mCurrentValidate == null) {
					update();
				}
			}
		}
	}

	@Override
	public void httpUploadProgress(int current_pos, int total_size, AsyncTaskTransit transit) {}
	@Override
	public void httpDownloadProgress(int current_pos, int total_size, AsyncTaskTransit transit) {}

	@Override
	public void httpFinished(HttpManager queue, HttpResult httpResult, AsyncTaskTransit transit, int status) {
		if ((transit.mask & 2) != 0) {
			if (status == 200 && httpResult.mData != null) {
				mValidateImageData = httpResult.mData;
			}
			// A non-200 status such as 404 is passed on as the error code, and the image data from
			// the previous download is kept.
			InvokeCallback(status == 200 ? ERROR_SUCCESSFULL : status,
					VALIDATE_GETCODE, null, null);
		} else if ((transit.mask & 4) != 0) {
			messageHandler("validate compelete", 0, 0, null);
		}
	}
}
