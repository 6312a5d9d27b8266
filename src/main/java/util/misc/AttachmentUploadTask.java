/*
 * Upload task base; subclasses store the upload's result in data, read through getData.
 */
package util.misc;

import util.task.TaskItem;

public abstract class AttachmentUploadTask extends TaskItem {
	protected Object data;
	public Object getData() {
		return data;
	}
}
