/*
 * Node of a doubly linked list with a reference count that starts at one; retain adds one and
 * returns the same item, and release unlinks it at zero.
 */
package util.misc;

public class ReferenceCountItem {
	protected int m_nReferenceCounter = 1;
	
	public ReferenceCountItem mNext;
	public ReferenceCountItem mPrev;
	
	public ReferenceCountItem retain() {
		++m_nReferenceCounter;
		return this;
	}
	
	public void release() {
		if (--m_nReferenceCounter == 0) {
			recyle();
		}
	}
	
	/**
	 * Requires mPrev to be set, which add_item does for each item it links.
	 */
	public void recyle() {
		if (mNext != null) {
			mNext.mPrev = mPrev;
		}
		mPrev.mNext = mNext;
		mNext = mPrev = null;
	}
}
