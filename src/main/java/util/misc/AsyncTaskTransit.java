/*
 * Carries a mask, eight numeric args and an object through an async call; the copy constructor
 * duplicates them (a null source leaves zeros), and msg_mask tests a message against a filter.
 */
package util.misc;

public class AsyncTaskTransit {
	public int mask;
	public int arg0;
	public int arg1;
	public int arg2;
	public int arg3;
	public long arg4;
	public long arg5;
	public long arg6;
	public long arg7;
	public Object obj;
	
	public AsyncTaskTransit(AsyncTaskTransit msg) {
		if (msg != null) {
			this.mask = msg.mask;
			this.arg0 = msg.arg0;
			this.arg1 = msg.arg1;
			this.arg2 = msg.arg2;
			this.arg3 = msg.arg3;
			this.arg4 = msg.arg4;
			this.arg5 = msg.arg5;
			this.arg6 = msg.arg6;
			this.arg7 = msg.arg7;
			// obj is copied as a reference, so both instances share one object.
			this.obj = msg.obj;
		}
	}
	
	public AsyncTaskTransit() {
	}
	
	/**
	 * False on null or when the masks share no bit. Example: msg.mask 6 and filter mask 2 share
	 * bit 2, so the args decide; a filter arg0 of 5 then needs msg.arg0 5.
	 */
	public static boolean msg_mask(AsyncTaskTransit msg, AsyncTaskTransit mask_msg) {
		if (msg == null || mask_msg == null)
			return false;
		if ((msg.mask&mask_msg.mask) != 0) {
		} else {
			return false;
		}
		
		// 0 acts as a wildcard; each non-zero field must match on its own
		if (mask_msg.arg0!=0 && mask_msg.arg0!=msg.arg0) {
			return false;
		}
		if (mask_msg.arg1!=0 && mask_msg.arg1!=msg.arg1) {
			return false;
		}
		if (mask_msg.arg2!=0 && mask_msg.arg2!=msg.arg2) {
			return false;
		}
		if (mask_msg.arg3!=0 && mask_msg.arg3!=msg.arg3) {
			return false;
		}
		if (mask_msg.arg4!=0 && mask_msg.arg4!=msg.arg4) {
			return false;
		}
		if (mask_msg.arg5!=0 && mask_msg.arg5!=msg.arg5) {
			return false;
		}
		if (mask_msg.arg6!=0 && mask_msg.arg6!=msg.arg6) {
			return false;
		}
		if (mask_msg.arg7!=0 && mask_msg.arg7!=msg.arg7) {
			return false;
		}
		return true;
	}
}
