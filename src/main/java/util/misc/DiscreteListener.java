package util.misc;

public
interface DiscreteListener
{
	/**
	 * iErrorCode as sent by DiscreteManager: Data.ERROR_SUCCESSFULL for success, Data.ERROR_CANCEL
	 * for cancel or stop, Data.ERROR_UNKNOW for failure.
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
