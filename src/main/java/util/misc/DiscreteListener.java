package util.misc;

public
interface DiscreteListener
{
	/**
	 * iErrorCode as sent by DiscreteManager: 1 for success, 2 for cancel or stop, -100 for
	 * failure.
	 */
	void DiscreteFinished(DiscreteManager queue,
		Object obj,
		int hRequesting,
		Object param,
		int iErrorCode);

	void queue_upload_progress(DiscreteManager queue,
		int hRequesting,
		Object obj,
		int CurrentPos,
		int TotalSize);

	void queue_download_progress(DiscreteManager queue,
		int hRequesting,
		Object obj,
		int CurrentPos,
		int TotalSize);
};
