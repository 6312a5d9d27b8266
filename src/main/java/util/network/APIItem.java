/*
 * Holds the settings of one API request (URL, POST body, flags, priority, IDs and timeout) along
 * with its manager, account, transit, caller object and listener, and has no behaviour of its own.
 */
package util.network;

import java.util.Dictionary;

import me.data.UserAccount;

import util.misc.AsyncTaskTransit;

public class APIItem{
	APIManager mManager;
	AsyncTaskTransit mTransit;
	UserAccount mAccount;
	String mUrl;
	
	Dictionary<String,Object> mPostBody;
	String mRcode, mCode, mActionCode;
	boolean m_bPost;
	boolean m_bInvisible;
	boolean m_bSignature;
	boolean m_bCheckValidateCode;
	int m_nTaskID;
	int m_nPriority;
	int m_nOauthChangedTick;
	int m_nHttpTaskID;
	int m_nTimeout;
	Object mCallerObj;
	HttpManagerListener mListener;
}
