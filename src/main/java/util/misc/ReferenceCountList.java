/*
 * Keeps ReferenceCountItem nodes behind a sentinel head node; add_item inserts each non-null item
 * right after the head, so the newest comes first.
 */
package util.misc;

public class ReferenceCountList {
	protected ReferenceCountItem mList;
	
	public ReferenceCountList() {
		mList = new ReferenceCountItem();
		
	}
	
	public void add_item(ReferenceCountItem item) {
		if (item != null) {
			if (mList.mNext != null) {
				mList.mNext.mPrev = item;
			}
			item.mNext = mList.mNext;
			item.mPrev = mList;
			mList.mNext = item;
		}
	}
	
}
