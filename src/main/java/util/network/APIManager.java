/*
 * Queues API calls, signs them, and sends them through an HttpManager, one queue per manager.
 * Every queue is linked into a static list so that static methods can reach items in any queue by
 * task id. Calls go through Invoke*Api, InsertItem, Update and PickApiItem, then HandleApiItem or
 * HandleHttpItem. Each response comes back through httpFinished and APIFinished, and the caller's
 * listener is reached through CallbackTask. Token refresh, anonymous login and captcha state are
 * shared per account domain in static dictionaries. While a refresh is pending or a captcha is
 * awaited, the affected items stay queued and are resent later.
 */
package util.network;

import android.content.Intent;

import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import me.app.AppUtil;
import me.app.MyApplication;
import me.data.Common;
import me.data.Data;
import me.data.UserAccount;

import util.misc.AsyncTaskTransit;
import util.misc.CustomToast;
import util.misc.JsonUtils;
import util.misc.MD5;
import util.misc.utils;

public class APIManager implements HttpManagerListener, HttpConnectionChangeListener {

    /**
     * When true, signed requests whose account has a token get "&lzma=1" appended, and signed
     * sends pass true as the last HttpManager argument.
     */
    public static boolean m_bUseLzma = false;

	private static final String OAUTH_ANONYMOUS = "/auth/anonymous.json";
    private static final String REFRESH_OAUTH_TOKEN_URL = "/auth/refresh_token.json?refresh_token";

    /**
     * QUEUE_STATE_NEED_DELETE is read in CallbackTask after a listener runs. A queue in that state
     * makes callers stop walking its items.
     */
    private static final int QUEUE_STATE_NORMAL = 0;
    private static final int QUEUE_STATE_NEED_DELETE = 2;

	private static final int ACCOUNT_REFRESH_TOKEN = 2;
	private static final int ACCOUNT_NEW = 3;
	
	// keys inside the per-domain token dictionary
	static final String REFRESH_TOKEN_ID = "a";
	/**
	 * REFRESH_TOKEN_ID holds the HTTP task id of a pending token refresh or anonymous login for
	 * the domain, and "0" once it has finished. TOKEN_CHANGED counts successful token changes and
	 * is compared against the count an item saw when it was sent.
	 */
	static final String TOKEN_CHANGED = "b";
	
	/**
	 * Head of the singly linked list of all live queues, chained through mNextManager.
	 */
	static APIManager mManagerList = null;
	/**
	 * Maps an account domain to its token state. It is created lazily by GetTokenDictionary.
	 */
	static Dictionary<String,Dictionary<String, String>> mTokenDictionary;
	/**
	 * Supplies the random half of each request timestamp, so that two requests signed in the same
	 * millisecond still differ.
	 */
	private static final Random mRandom = new SecureRandom();

	/**
	 * Items are ordered by priority and stay here until they are called back or cancelled. An item
	 * with m_nHttpTaskID 0 is waiting to be sent.
	 */
	Vector<APIItem> mList = new Vector<APIItem>();

	HttpManager 	mHttpManager;

    int m_nState = QUEUE_STATE_NORMAL;
	
	/**
	 * When set, these globals are appended to every signed request as version, api, platform, os,
	 * uuid and channel.
	 */
	private static String 	current_version = null;
	private static String 	api_version = null;
	private static String 	platform = null;
	private static String 	platform_os = null;
	private static String	device_uuid = null;
	private static String	app_channel = null;


	/**
	 * Reentrancy guard for Update. Only the outermost call on the thread dispatches, and nested
	 * calls from callbacks just increment and decrement it.
	 */
	int		m_nTickCounter;

	APIManager mNextManager ;

	/**
	 * Registers this queue as the HttpManager's delegate and appends it to the tail of the static
	 * queue list, so older queues are searched first.
	 */
	public APIManager(HttpManager http)
	{
		mHttpManager = http;
		mHttpManager.addDelegate(this);
		
		if( mManagerList == null )
			mManagerList = this;
		else
		{
			APIManager plist = mManagerList;
			while( plist.mNextManager != null)
				plist = plist.mNextManager;
			plist.mNextManager = this;
		}
	}

	/**
	 * Returns the token dictionary for a domain, creating both the outer map and the entry on
	 * first use. Callers can therefore put into the result without null checks.
	 */
	static Dictionary<String,String> GetTokenDictionary(String domain)
	{
		if( mTokenDictionary == null )
		{
			mTokenDictionary = new Hashtable<String,Dictionary<String, String> >();
		}
		Dictionary<String,String> ret = mTokenDictionary.get(domain);
		if( ret == null)
		{
			ret = new Hashtable<String,String>();
			mTokenDictionary.put(domain, ret);
		}
		return ret;
	}
	
	/**
	 * Linear search of this queue only. Static callers walk mManagerList and call this on each
	 * queue.
	 */
	synchronized APIItem FindItem(int task)
	{
		for( APIItem item : mList )
		{
			if( item.m_nTaskID == task )
				return item;
		}
		return null;
	}
	
	/**
	 * Cancels the item's HTTP task and drops its references, but does not remove it from mList.
	 * Callers do that themselves.
	 */
	static synchronized void FreeItem(HttpManager http, APIItem item)
	{
		if( item.m_bPost )
			item.mPostBody = null;
		
		http.cancelSpecify(item.m_nHttpTaskID);
		
		item.mTransit		= null;
		item.mManager		= null;
		item.mCallerObj		= null;
		item.mListener		= null;
		item.mUrl			= null;
		item.mCode			= null;
		item.mRcode			= null;
		item.mActionCode	= null;
	 
	}
	
	/**
	 * Hands the task id to the validator with the server's rcode, action and image URL. The
	 * validator later answers through SetValidateCodeRcodeAction or CancelValidate with the same
	 * id.
	 */
	static synchronized void NotifyNeedValidateCode(int task, String rcode, String action, String img_url)
	{
		Object[] params = new Object[4];
		params[0] = task;
		params[1] = rcode;
		params[2] = action;
		params[3] = img_url;
		Common.GetSingletonsInstance().mValidate.messageHandler("start validate", 0, 0, params);
	}

	/**
	 * Removes the item, calls its listener with a copied result, and frees it. Returns true when
	 * the queue was left in QUEUE_STATE_NEED_DELETE, and the loops in Logout and the result
	 * handlers then stop on that queue.
	 */
	static synchronized boolean CallbackTask(HttpResult presult, APIManager queue, APIItem item, int state)
	{
		boolean bLogout = false;
		if( item != null  && queue != null)
		{
			HttpResult result = new HttpResult(presult);
			HttpManager http = queue.mHttpManager;
			// The state is reset and the item removed before the listener runs, so the listener
			// can queue or cancel calls without seeing this item.
			queue.m_nState = QUEUE_STATE_NORMAL;
			queue.mList.removeElement(item);
			if( item.mListener != null )
			{
				// The listener gets a fresh copy of the transit with the caller's original obj
				// restored, not the APIItem stored in mTransit.
				AsyncTaskTransit transit = new AsyncTaskTransit(item.mTransit);
				transit.obj			= item.mCallerObj;

				item.mListener.httpFinished(queue.mHttpManager, result, transit, state);
			}
			FreeItem(http, item);
			// Only when the state is still normal after the callback does the queue go on to
			// dispatch waiting items.
			if( queue.m_nState == QUEUE_STATE_NEED_DELETE )
				bLogout = true;
			else
			{
				queue.m_nState = QUEUE_STATE_NORMAL;
				queue.Update();
			}
		}
        return bLogout;
	}
	
	/**
	 * Stores the captcha answer URL-encoded on the waiting item and calls Update. PickApiItem
	 * picks such an item before any other, because its mCode is now non-null.
	 */
	public static synchronized boolean SetValidateCodeRcodeAction (int task, String code, String rcode, String action)
	{
		APIManager plist = mManagerList;
		while( plist != null )
		{
			APIItem item = plist.FindItem(task);
			if( item == null )
				plist = plist.mNextManager;
			else
			{
				item.mCode = utils.URLEncode(code);
				item.mRcode = utils.URLEncode(rcode);
				item.mActionCode = utils.URLEncode(action);
				
				plist.Update();
				return true;
			}
		}
		return false;
	}
	
	public static synchronized boolean CancelValidate(int task)
	{
		APIManager plist = mManagerList;
		while( plist != null )
		{
			APIItem item	= plist.FindItem(task);
			if( item != null )
			{
				// A cancelled captcha fails the item with ERROR_CANCEL.
				CallbackTask(new HttpResult(), plist, item, Data.ERROR_CANCEL);
				return true;
			}
			plist = plist.mNextManager;
		}
		return false;
	}
	
	/**
	 * Runs on the global HTTP manager when a token refresh completes. The code is read from the
	 * JSON, and mJson is replaced by its "result" object.
	 */
	static synchronized void HandleRefreshTokenResult(HttpResult httpResult, AsyncTaskTransit transit, int state)
	{
		HttpResult result = new HttpResult(httpResult);
		UserAccount hAccount = (UserAccount) transit.obj;
		int lastError	;
		Dictionary<String,String> thisToken = GetTokenDictionary(hAccount.getDomain());
		// The pending-refresh mark is cleared first, so that PickApiItem sends this domain's items
		// again whichever branch follows.
		thisToken.put(REFRESH_TOKEN_ID, "0");
		lastError = JsonUtils.getInteger(result.mJson, "code", Data.ERROR_UNKNOW );
		result.mJson = JsonUtils.getObject(result.mJson, "result" );
		if (result.mJson == null) {
			result.mData = null;
		}
		// ERROR_SUCCESSFULL stores the new token, bumps the change counter and resends everything.
		// Codes at or below ERROR_UNKNOW, including a missing code, fail all of that account's items
		// with ERROR_NETWORK. Any other code logs the account out.
		if( lastError == Data.ERROR_SUCCESSFULL )
		{
			// For example, a stored count of "3" becomes "4". Items sent with tick 3 that later
			// fail on the token will then just be resent, not trigger another refresh.
			thisToken.put(TOKEN_CHANGED,""+(utils.parseInteger(thisToken.get(TOKEN_CHANGED))+1));
			hAccount.RestOauthToken(JsonUtils.getString(result.mJson, "auth_token", null));
			APIManager plist = mManagerList;
			while( plist != null )
			{
				APIManager next = plist.mNextManager;
				// Every queue is updated, because items of this account may be waiting in any of
				// them.
				if( plist.mList != null )
					plist.Update();
				plist = next;
			}
		}
		else if( lastError <= Data.ERROR_UNKNOW )
		{
			Vector<APIItem> matches;
			HttpResult empty_result = new HttpResult();
            APIManager plist = mManagerList;
			empty_result.mData = null;
			while( plist != null )
			{
				APIManager next = plist.mNextManager;
				// Matches are gathered first because CallbackTask removes from mList, which would
				// break iteration over it. The indexOf check skips items that a previous callback
				// already removed.
				matches = new Vector<APIItem>();

				for( APIItem titem : plist.mList )
				{
					if( titem.mAccount == hAccount )
						matches.addElement(titem);
				}

				for (APIItem item : matches) {
					if (plist.mList.indexOf(item) != -1) {
						if (CallbackTask(empty_result, plist, item, Data.ERROR_NETWORK))
							break;
					}
				}
				matches.removeAllElements();
				plist = next;
			}
		}
        else
        {
            hAccount.messageHandler("inavliad access token", 0, 0, null );
			Logout(hAccount);
		}
	}
	
	/**
	 * Posts a refresh request for the account on the global HTTP manager, and
	 * HandleRefreshTokenResult handles the reply. HTTP tasks matching this transit are cancelled
	 * before the post.
	 */
	synchronized void RefreshOauthToken(UserAccount hAccount)
	{
		AsyncTaskTransit transit = new AsyncTaskTransit();
		transit.mask			= 4;
		transit.obj				= hAccount;
		transit.arg0 			= hAccount.hashCode();
		
		Common.GetSingletonsInstance().mHttp.cancelWithTransit(transit);
		String login_url = hAccount.getLoginUrl() + REFRESH_OAUTH_TOKEN_URL;

        Dictionary<String,Object> post_body = new Hashtable<String, Object>();

        // The POST form of signature moves any query parameters and the auth fields into post_body
        // and returns the URL without its query.
        login_url = signature( login_url, hAccount.getAPP_KEY(), hAccount.getAuthToken(), post_body );

		HttpManagerListener lis = new HttpManagerListener()
		{

			@Override
			public void httpUploadProgress(int current_pos, int total_size, AsyncTaskTransit transit) {}

			@Override
			public void httpDownloadProgress(int current_pos, int total_size, AsyncTaskTransit transit){}
			
			@Override
			public void httpFinished(HttpManager queue, HttpResult httpResult, AsyncTaskTransit transit, int state)
			{
				HandleRefreshTokenResult(httpResult, transit, state );
			}
		};

		int refresh_token_id = Common.GetSingletonsInstance().mHttp.post(login_url, post_body, lis, transit, null, 5, true, false );
		
		
		// Recording the task id marks the domain as refreshing. From then on PickApiItem holds
		// back that domain's unsent items until the handler resets the mark to "0".
		GetTokenDictionary(hAccount.getDomain()).put(REFRESH_TOKEN_ID, "" + refresh_token_id );
	}
	
	/**
	 * Handles the anonymous-login reply. On success the returned person_id and auth_token are
	 * stored on the account and all queues resend. Otherwise every item of the account fails with
	 * ERROR_NETWORK.
	 */
	synchronized void HandleCreateAnonymousAccountResult(HttpResult httpResult, AsyncTaskTransit transit, int state)
	{
		Object result;
		Vector<APIItem> matches ;
		APIManager plist;
		
		result = httpResult.mJson;
		UserAccount hAccount = (UserAccount) transit.obj;
		// A missing code falls back to the HTTP state, so only a JSON code of ERROR_SUCCESSFULL counts
		// as success.
		int err = JsonUtils.getInteger(result, "code", state);
		Dictionary<String,String> thisToken = GetTokenDictionary(hAccount.getDomain());
		// Cleared before branching so that the domain's items can be dispatched again whatever the
		// outcome.
		thisToken.put( REFRESH_TOKEN_ID, "0" );			
		if( err == Data.ERROR_SUCCESSFULL )
		{
			thisToken.put(TOKEN_CHANGED,""+(utils.parseInteger(thisToken.get(TOKEN_CHANGED))+1));

			Object data = JsonUtils.getObject( result, "result" );
			hAccount.loginAs(hAccount, JsonUtils.getLong(data,"person_id", 0L),
					JsonUtils.getString(data, "auth_token", null) );
			plist = mManagerList;
			while( plist != null )
			{
				APIManager next = plist.mNextManager;
				if( plist.mList != null )
					plist.Update();
				plist = next;
			}
		}
		else
		{
			HttpResult empty_result = new HttpResult();
			plist = mManagerList;
			empty_result.mData = null;
			while( plist != null )
			{
				APIManager next = plist.mNextManager;
				matches = new Vector<APIItem>();
				for( APIItem titem : plist.mList )
				{
					if( titem.mAccount == hAccount )
						matches.addElement(titem);
				}

				for( APIItem item : matches )
				{
					if( plist.mList.indexOf(item) != -1 )
					{
						if( CallbackTask(empty_result, plist, item, Data.ERROR_NETWORK) )
							break;
					}
				}

				matches.removeAllElements();
				plist = next;
			}
		}
	}
	
	/**
	 * Starts an anonymous login with a signed GET on the global HTTP manager. Update calls this
	 * instead of sending when the anonymous account has no token.
	 */
	synchronized void CreateAnonyounsAccount(UserAccount hAccount)
	{
		AsyncTaskTransit transit = new AsyncTaskTransit();
		transit.mask			= 8;
		transit.arg0 			= hAccount.hashCode();
		transit.obj				= hAccount;
		
		Common.GetSingletonsInstance().mHttp.cancelWithTransit(transit);

		String login_url = hAccount.getLoginUrl() + OAUTH_ANONYMOUS;
		login_url = signature(login_url,hAccount.getAPP_KEY(), hAccount.getAuthToken());

		HttpManagerListener lis = new HttpManagerListener()
		{
			
			@Override
			public void httpUploadProgress(int current_pos, int total_size, AsyncTaskTransit transit) {}

			@Override
			public void httpDownloadProgress(int current_pos, int total_size, AsyncTaskTransit transit) {}
			
			@Override
			public void httpFinished(HttpManager queue, HttpResult httpResult, AsyncTaskTransit transit, int state)
			{
				HandleCreateAnonymousAccountResult( httpResult, transit, state );
			}
		};

		int refresh_token_id =  Common.GetSingletonsInstance().mHttp.get(login_url,lis,transit,null, 5, true, false );

		// This marks the domain as pending in the same way as RefreshOauthToken, so the item that
		// triggered it is not picked again until the reply arrives.
		GetTokenDictionary(hAccount.getDomain()).put(REFRESH_TOKEN_ID, "" + refresh_token_id );
	}
	
	/**
	 * Handles every response for this queue's items. The transit's obj is the APIItem set by
	 * Invoke*ApiForAccount. Only signed items have their JSON "code" checked. Unsigned items keep
	 * the HTTP state as lastError.
	 */
	synchronized void APIFinished(HttpResult httpResult, AsyncTaskTransit transit, int state)
	{
		APIItem item = (APIItem) transit.obj;
		HttpResult result = new HttpResult(httpResult);

		APIManager queue = item.mManager;
		boolean bNeedEnterVerify = false;
		int lastError	= state;
		int verify_error = Data.ERROR_SUCCESSFULL;
		
		UserAccount hAccount = item.mAccount;
		Dictionary<String,String> thisToken	= GetTokenDictionary(hAccount.getDomain());
		// Zero marks the item as unsent. An item that is not called back below is therefore picked
		// and resent by a later Update.
		item.m_nHttpTaskID = 0;
        if( item.m_bSignature )
        {
            // Items queued with a URL starting with HTTP_FAKE_URL are treated as successful
            // without reading a code.
            if( httpResult.mUrl.startsWith(HttpManager.HTTP_FAKE_URL) )
                lastError = Data.ERROR_SUCCESSFULL;
            else
            {
                lastError = JsonUtils.getInteger(result.mJson, "code", Data.ERROR_UNKNOW);
                // ERROR_ANOTHER_LOGIN with a logged-in account logs out and returns. The item is not
                // called back and stays in the list.
                if( (lastError == Data.ERROR_ANOTHER_LOGIN) && Common.GetSingletonsInstance().getAccount().IsLogin())
                {
                    Common.GetSingletonsInstance().getAccount().logout();
                    Common.GetSingletonsInstance().getAccount().InvokeCallback(lastError, 0, null, null);
                    CustomToast.showToast("你的喂喂账号已在另一台设备登录，当前设备已注销。请注意账号安全", false, true);
                    return;
                }
                if( result.mJson == null)
                {
                    try
                    {
                        System.out.println("api error "+new String(result.mData, "UTF-8"));
                    } catch(Exception e){}
                    // A reply without JSON reaches the listener with ERROR_NETWORK, even when the
                    // code defaulted to something else.
                    state = Data.ERROR_NETWORK;
                }
            }
        }

		if (lastError == Data.ERROR_VALIDATE_CODE_EMPTY || lastError == Data.ERROR_VALIDATE_CODE_WRONG)
			bNeedEnterVerify = true;

		// ERROR_OAUTH_TOKEN_BROKEN on the anonymous account clears its token and creates a new
		// anonymous login, unless a newer token already exists. In that case the item is simply
		// resent. On any other account, it forces a logout.
		if (lastError == Data.ERROR_OAUTH_TOKEN_BROKEN) {
			if (hAccount == Common.GetSingletonsInstance().GetAnonymousAccount()) {
				// Clears the anonymous token but keeps its person id, so Update will call
				// CreateAnonyounsAccount for this account's items.
				hAccount.loginAs(hAccount, hAccount.getPersonID(), null);

				// If a refresh is already pending, nothing is done here, and the item waits until
				// the pending reply triggers Update.
				if( utils.parseInteger(thisToken.get(REFRESH_TOKEN_ID)) ==0 )
				{
					if( item.m_nOauthChangedTick == utils.parseInteger(thisToken.get(TOKEN_CHANGED)) )
						CreateAnonyounsAccount(item.mAccount);
					else
						Update();
				}
			} else {
				hAccount.messageHandler("inavliad access token", 0, 0, null);
				Logout( hAccount);
			}
        }
		else if( lastError == Data.ERROR_NEED_REFRESH_OAUTH_TOKEN )
		{
			// The same tick comparison as above applies. The refresh runs only if no token change
			// happened since this item was sent.
			if( utils.parseInteger(thisToken.get(REFRESH_TOKEN_ID)) ==0 )
			{
				if( item.m_nOauthChangedTick == utils.parseInteger(thisToken.get(TOKEN_CHANGED)) )
					RefreshOauthToken( item.mAccount );
				else
					Update();
			}
		}
		else
		{
			// True when this response answers a resend that carried a captcha.
			boolean bValidateCompelete = item.m_bCheckValidateCode;
			if( bNeedEnterVerify )
			{
				item.m_bCheckValidateCode = true;
				NotifyNeedValidateCode(item.m_nTaskID, JsonUtils.getString(result.mJson, "rcode",""), 
									JsonUtils.getString(result.mJson, "action",""), JsonUtils.getString(result.mJson, "url","") );
				// With verify_error not successful, the item is not called back below and stays
				// queued while the validator shows the captcha.
				verify_error = Data.ERROR_UNKNOW;
			}
			else
			{
				item.m_bCheckValidateCode = false;
			}
			
			// A response to a captcha-bearing resend reports its outcome to the validator. Codes
			// at or above ERROR_UNKNOW count as success unless another captcha is demanded.
			if( bValidateCompelete )
			{
				if( lastError >= Data.ERROR_UNKNOW && !bNeedEnterVerify )
					verify_error = Data.ERROR_SUCCESSFULL;
				else
					verify_error = lastError;
				Common.GetSingletonsInstance().mValidate.messageHandler("validate compelete", verify_error, 0, null );
			}
			
			// If verify_error is not ERROR_SUCCESSFULL, the item is not called back and remains in
			// mList.
			if( verify_error == Data.ERROR_SUCCESSFULL )
			{
                Object msg = JsonUtils.getObject(result.mJson, "messageNo");
                if( msg != null )
                    Common.GetSingletonsInstance().mMessageNumber.setNotification(msg);
                // The listener gets the HTTP state, or ERROR_NETWORK when the JSON was missing,
                // not lastError, so it must read the server code from the result itself.
                CallbackTask(result, queue, item, state);
			}
		}
		
	}

    /**
     * Puts back the "slient_" prefix that Invoke*ApiForAccount stripped, so the HttpManager
     * receives the item's invisible flag in the URL.
     */
    synchronized String MakeInvisibleUrlIfNeeded( boolean bSlient, String url )
    {
        if( bSlient )
            url = "slient_" + url;
        return url;
    }

	/**
	 * Unsigned items are sent with their URL unchanged, with no login URL prefix, no signature and
	 * no lzma flag.
	 */
	synchronized void HandleHttpItem(APIItem item)
	{
		if( item.m_bPost )
		{
			item.m_nHttpTaskID = mHttpManager.post(MakeInvisibleUrlIfNeeded(item.m_bInvisible, item.mUrl ), item.mPostBody, this, item.mTransit, null, 0, true, false);
			if( item.m_nTimeout > 0 )
				mHttpManager.SetTimeOut(item.m_nHttpTaskID, item.m_nTimeout);
		}
		else
		{
			item.m_nHttpTaskID = mHttpManager.get(MakeInvisibleUrlIfNeeded(item.m_bInvisible, item.mUrl ),this, item.mTransit, null, 0, true, false);
			if( item.m_nTimeout > 0 )
				mHttpManager.SetTimeOut(item.m_nHttpTaskID, item.m_nTimeout);
		}
	}
	
	/**
	 * Builds the full signed URL for a signed item and sends it. The account's login URL is the
	 * prefix unless the item uses HTTP_FAKE_URL.
	 */
	synchronized void HandleApiItem(APIItem item)
	{
		StringBuffer url = new StringBuffer();
        if( !item.mUrl.startsWith(HttpManager.HTTP_FAKE_URL))
            url.append(item.mAccount.getLoginUrl());
        url.append(item.mUrl);

		// The captcha fields are cleared once appended, so they are sent exactly once. A later
		// resend goes out without them unless the validator supplies new ones.
		if( item.mCode != null )
		{
            url.append("&captcha=");
            url.append(item.mCode);
            item.mCode = null;

            url.append("&rcode=");
            url.append(item.mRcode);
            item.mRcode = null;

            url.append("&action=");
            url.append(item.mActionCode);
            item.mActionCode = null;
		}

		if( item.mAccount.getAuthToken() != null && m_bUseLzma )
			url.append("&lzma=1");

		// The current token-change count is recorded at send time. APIFinished compares it to
		// decide between refreshing and just resending.
		item.m_nOauthChangedTick = utils.parseInteger(GetTokenDictionary(item.mAccount.getDomain()).get(TOKEN_CHANGED));
        if( item.m_bPost )
        {
            // post_body is first filled by signature with the query parameters and auth fields.
            // The caller's body is copied over it afterwards, so on a key clash the caller's value
            // wins.
            Dictionary<String,Object> post_body = new Hashtable<String, Object>();

            String signed_url = signature( url.toString(), item.mAccount.getAPP_KEY(), item.mAccount.getAuthToken(), post_body );

            if( item.mPostBody != null )
            {
                Enumeration<String> enumeration = item.mPostBody.keys();
                while( enumeration.hasMoreElements() )
                {
                    String key = enumeration.nextElement();
                    Object value = item.mPostBody.get(key);
                    post_body.put(key,value);
                }
            }

            item.m_nHttpTaskID = mHttpManager.post( MakeInvisibleUrlIfNeeded(item.m_bInvisible, signed_url), post_body, this, item.mTransit, null, 0, true, m_bUseLzma );
            if( item.m_nTimeout > 0 )
                mHttpManager.SetTimeOut(item.m_nHttpTaskID, item.m_nTimeout);
        }
        else
        {
            String signed_url = signature( url.toString(), item.mAccount.getAPP_KEY(), item.mAccount.getAuthToken() );
            item.m_nHttpTaskID = mHttpManager.get( MakeInvisibleUrlIfNeeded(item.m_bInvisible, signed_url ) ,this, item.mTransit, null, 0, true, m_bUseLzma );
            if( item.m_nTimeout > 0 )
                mHttpManager.SetTimeOut(item.m_nHttpTaskID, item.m_nTimeout);
        }
	}
	
	/**
	 * Chooses the next unsent item. While any item awaits a captcha, only such items that already
	 * have an answer are eligible, and all other items wait.
	 */
	synchronized APIItem PickApiItem()
	{
		// Items are dispatched only while the HTTP manager has a free connection. The loop in Update
		// stops as soon as this returns null.
		if (  !mHttpManager.HasFreeConnection())
		{
			return null;
		}

		boolean bEnterVerifyCode = false;

        for( APIItem item : mList )
        {
            if( item.m_bCheckValidateCode )
            {
                bEnterVerifyCode = true;
                if( item.m_nHttpTaskID == 0 && item.mCode != null )
                    return item;
            }
        }

		if( !bEnterVerifyCode )
		{
            for( APIItem item : mList )
            {
                if( item.m_nHttpTaskID == 0 )
                {
                    // Items whose domain has a pending refresh or anonymous login are skipped, and
                    // the next item in priority order is tried.
                    if( utils.parseInteger(GetTokenDictionary(item.mAccount.getDomain()).get(REFRESH_TOKEN_ID)) ==0 )
                    {
                        item.m_nHttpTaskID = 0;
                        return item;
                    }
                }
            }
		}
		return null;
	}
	
	/**
	 * Dispatches items one by one until PickApiItem returns null. Nothing is sent while the app is
	 * not in the foreground, and the items wait for a later Update.
	 */
	synchronized void Update()
	{
        APIItem	item;
		UserAccount defaultAccount = Common.GetSingletonsInstance().GetAnonymousAccount();
		if( m_nTickCounter++ == 0 && AppUtil.isRunInForground() )
		{
			for( item = PickApiItem(); item != null; item = PickApiItem() )
			{

	            if( item.m_bSignature )
	            {
	                // An anonymous account without a token first needs CreateAnonyounsAccount.
	                // That marks the domain as pending, so the loop moves on to other items as
	                // long as the returned task id is nonzero.
	                if (item.mAccount == defaultAccount) {
	                    if (item.mAccount.getAuthToken() == null)
	                        CreateAnonyounsAccount(item.mAccount);
	                    else
	                        HandleApiItem(item);
	                } else
	                    HandleApiItem(item);
	            }
	            else
	                HandleHttpItem(item);
			}
		}
		
		m_nTickCounter--;
	}

	/**
	 * Gives the item a new task id and places it before the first unsent item of lower priority.
	 * For example, with queued priorities [5 sent, 3, 1], a new item of priority 3 lands at index
	 * 2, before the 1.
	 */
	synchronized void InsertItem( APIItem item )
	{
		APIItem queued;

		item.m_nTaskID = utils.generateUniqueID();
		int size = mList.size();

		for( int i = 0; i < size; i++)
		{
			queued = mList.elementAt(i);
			if( queued.m_nPriority < item.m_nPriority && queued.m_nHttpTaskID == 0 )
			{
				mList.insertElementAt(item, i);
				return;
			}
		}
		
		// Update is called only when the item is appended at the end. An item inserted mid-list is
		// sent on the next Update from any other source.
		mList.addElement(item);
		this.Update();
	}

	/**
	 * A connection change may free a slot, so the queue tries to dispatch again.
	 */
	@Override
	public synchronized void HttpConnectionChange(HttpManager httpManager, int state)
	{
		Update();
	}
	
	/**
	 * Unlinks this queue from the static list, by moving the head or by re-pointing its
	 * predecessor, and frees all its items without calling their listeners.
	 */
	public synchronized void recyle()
	{
		mHttpManager.removeDelegate(this);

		if( mManagerList != this )
		{
			APIManager plist = mManagerList;
			while( plist.mNextManager != null)
			{
				if( plist.mNextManager == this )
				{
					plist.mNextManager = mNextManager;
					break;
				}
				plist = plist.mNextManager;
			}
		}
		else
			mManagerList = mNextManager;

		for (APIItem item : mList) {
			FreeItem(mHttpManager, item);
		}
		
		mList.removeAllElements();
	}
	
	/**
	 * Fails every queued item of the account, in every queue, with an empty result.
	 */
	static synchronized void Logout(UserAccount account)
	{
		Vector<APIItem> matches;
		HttpResult result = new HttpResult();
        APIManager plist = mManagerList;
        result.mData = null;
		while( plist != null )
		{
			APIManager next = plist.mNextManager;
			matches = new Vector<APIItem>();

			for( APIItem titem : plist.mList )
			{
				if( titem.mAccount == account )
					matches.addElement(titem);
			}
			
			for (APIItem item : matches) {
				// Logout ends each matching item with ERROR_CANCEL and an empty result.
				if (plist.mList.indexOf(item) != -1 && CallbackTask(result, plist, item, Data.ERROR_CANCEL))
					break;
			}
			
			matches.removeAllElements();
			plist = next;
		}
	}
	
	/**
	 * A null mask cancels every item in this queue. Decrementing i and size after removeElementAt
	 * keeps the loop on the element that shifted into slot i.
	 */
	public synchronized void CancelWithTransit(AsyncTaskTransit transitMask)
	{
		int size = mList.size();
		for( int i = 0; i < size; i++ )
		{
			APIItem item = mList.elementAt(i);
			if( transitMask == null || AsyncTaskTransit.msg_mask(item.mTransit, transitMask) )
			{
				FreeItem(mHttpManager,item);
				mList.removeElementAt(i);
				i--;
				size--;
			}
		}
		
		Update();
	}
	
	/**
	 * Stops at the first item with the task id, without calling its listener. Task ids come from
	 * generateUniqueID, so at most one match is expected.
	 */
	public static synchronized void CancelSpecific(int task)
	{
		APIManager queue = mManagerList;
		while( queue != null )
		{
			int size = queue.mList.size();
			for( int i = 0; i < size; i++ )
			{
				APIItem item = queue.mList.elementAt(i);
				if( item.m_nTaskID == task )
				{
					FreeItem(queue.mHttpManager,item);
					queue.mList.removeElementAt(i);
					return;
				}
			}
			queue = queue.mNextManager;
		}
	}

	/**
	 * Picks the current account, falling back to the memory account and then to the anonymous
	 * account when the current one has no token. In debug builds the URL is also broadcast.
	 */
	public synchronized int InvokeGetApi(String url, HttpManagerListener listener, AsyncTaskTransit transit, int priority)
	{
		if (MyApplication.isDebug()) {
			Intent intent = new Intent("me.weiwei.notices");
			intent.putExtra("url",url);
			MyApplication.mInstance.sendBroadcast(intent);
		}
		UserAccount account = Common.GetSingletonsInstance().getAccount();
		if( account.getAuthToken() == null )
			account = Common.GetSingletonsInstance().getMemoryAccount();
		if( account.getAuthToken() == null )
			account = Common.GetSingletonsInstance().GetAnonymousAccount();
		return InvokeGetApiForAccount(url, listener, transit, priority,account );
	}
	
	public synchronized int InvokePostApi(String url, Dictionary<String, Object> post_body, HttpManagerListener listener, AsyncTaskTransit transit, int priority)
	{
		if (MyApplication.isDebug()) {
			Intent intent = new Intent("me.weiwei.notices");
			intent.putExtra("url",url);
			MyApplication.mInstance.sendBroadcast(intent);
		}
		UserAccount account = Common.GetSingletonsInstance().getAccount();
		if( account.getAuthToken() == null )
			account = Common.GetSingletonsInstance().getMemoryAccount();
		if( account.getAuthToken() == null )
			account = Common.GetSingletonsInstance().GetAnonymousAccount();
		return InvokePostApiForAccount(url, post_body, listener, transit, priority,account );
	}
	
	/**
	 * The returned task id is how callers later cancel, time out, or answer a captcha for this
	 * call.
	 */
	public synchronized int InvokeGetApiForAccount(String url, HttpManagerListener listener, AsyncTaskTransit transit, int priority, UserAccount account)
	{
        APIItem	item = new APIItem();

		item.m_nPriority = priority;
		item.m_bPost = false;

        // "slient_" is 7 characters long. For example, "slient_/a/b.json" becomes "/a/b.json" with
        // m_bInvisible set.
        if( url.startsWith("slient_") )
        {
            item.m_bInvisible = true;
            url = url.substring(7);
        }

		// The marker "&auth_token=" is 12 characters long and only requests signing. For example,
		// "/user/info.json?id=7&auth_token=" becomes "/user/info.json?id=7" with m_bSignature
		// true.
		int token_pos = url.indexOf("&auth_token=");
		if( token_pos != -1 )
		{
			item.mUrl = url.substring(0,token_pos);
			item.mUrl += url.substring(token_pos + 12 );
			item.m_bSignature = true;
		}
		else
		{
			item.mUrl = url;
			item.m_bSignature = false;
		}
		item.mListener = listener;
		// The caller's transit is copied and its obj is replaced by the item, so that APIFinished
		// can find the item. The caller's original obj is kept in mCallerObj and given back in
		// CallbackTask.
		item.mTransit = new AsyncTaskTransit(transit);
		item.mCallerObj = item.mTransit.obj;
		item.mTransit.obj =  item;
		item.mManager = this;
		item.mAccount = account;

		InsertItem(item);
		return item.m_nTaskID ;
	}
	
	/**
	 * Same as the GET form, but the caller's post_body is kept on the item and merged into the
	 * signed body when the item is sent.
	 */
	public synchronized int InvokePostApiForAccount(String url, Dictionary<String, Object> post_body, HttpManagerListener listener, AsyncTaskTransit transit, int priority, UserAccount account)
	{
		APIItem	item = new APIItem();

		item.m_nPriority = priority;
		item.m_bPost = true;

        if( url.startsWith("slient_") )
        {
            item.m_bInvisible = true;
            url = url.substring(7);
        }

        int token_pos = url.indexOf("&auth_token=");
        if( token_pos != -1 )
        {
            item.mUrl = url.substring(0,token_pos);
            item.mUrl += url.substring(token_pos + 12 );
            item.m_bSignature = true;
        }
        else
        {
            item.mUrl = url;
            item.m_bSignature = false;
        }
		item.mListener = listener;
		item.mTransit = new AsyncTaskTransit(transit);
		item.mCallerObj = item.mTransit.obj;
		item.mTransit.obj =  item;
		item.mManager = this;
		item.mPostBody = post_body;
		item.mAccount = account;
		
		InsertItem(item);
		return item.m_nTaskID ;
	}
	
	/**
	 * Stores the timeout for later sends and also applies it to the item's current HTTP task id,
	 * which is 0 if the item is unsent.
	 */
	public synchronized static void SetTaskTimeout(int task, int timeout)
	{
		APIItem item;
		APIManager plist = mManagerList;
		while( plist != null )
		{
			item = plist.FindItem(task);
			if(item != null)
			{
				item.m_nTimeout = timeout;
				plist.mHttpManager.SetTimeOut(item.m_nHttpTaskID, timeout);
				break;
			}
			plist = plist.mNextManager;
		}
	}

	/**
	 * Returns false when no queue holds the task. Otherwise the HttpManager decides based on the
	 * item's current HTTP task id.
	 */
	public synchronized static boolean IsApiRunning(int task)
	{
		APIItem item;
		APIManager plist = mManagerList;
		while( plist != null )
		{
			item = plist.FindItem(task);
			if(item != null)
			{
				return plist.mHttpManager.IsConnecttion(item.m_nHttpTaskID);
			}
			plist = plist.mNextManager;
		}
		return false;
	}
	
	/**
	 * Every HTTP reply for items sent by this queue arrives here, because this is the listener
	 * passed to post and get.
	 */
	@Override
	public synchronized void httpFinished(HttpManager queue, HttpResult httpResult, AsyncTaskTransit transit, int state)
	{
		APIFinished( httpResult, transit, state );
	}

	@Override
	public synchronized void httpUploadProgress(int current_pos, int total_size, AsyncTaskTransit transit) {}

	@Override
	public synchronized void httpDownloadProgress(int current_pos, int total_size, AsyncTaskTransit transit) {}

	/**
	 * Sets the static values that both public signature forms append.
	 */
	public static final synchronized void setGlobalApiParamsWithCurrentVersion(
			String version,
			String _api_version,
			String _device_plat,
			String _device_system,
			String _device_uuid,
			String channel)
	{
		current_version = version;
		api_version = _api_version;
		platform = _device_plat;
		platform_os = _device_system;
		device_uuid = _device_uuid;
		app_channel = channel;
	}

	private static final synchronized String signature( String api, String APP_KEY, String auth_token, String timestamp )
	{
		String apiGroup = "";
		String apiName = "";
		String signed_text;

		// the signed part is "<group>/<name>" of the path, before the extension
		int protocal_index = api.indexOf("://");
		protocal_index += 3;
		if( protocal_index > 0 )
		{
			int path_index = api.indexOf('/',protocal_index);
			if( path_index > 0 )
			{
				int path_end =  api.indexOf('.',path_index);
				if( path_end > 0 )
				{
					// The group and name are taken only when a second slash comes before the first
					// dot after the path. Otherwise both stay empty and only the token, timestamp
					// and key are signed.
					int sep = api.indexOf('/',path_index + 1);
					if( sep > 0 && sep < path_end )
					{
						apiGroup = api.substring(path_index + 1,sep);
						apiName = api.substring(sep + 1,path_end);
					}
				}
			}
		}
		if( auth_token != null )
			signed_text = auth_token + apiGroup + apiName + timestamp + APP_KEY;
		else
			signed_text = apiGroup + apiName + timestamp + APP_KEY;

		return MD5.getMD5(signed_text);
		
	}
	
	public static final synchronized String signature(String api, String APP_KEY, String auth_token)
	{
		// The timestamp has the form "<millis>_<random int>". It is both signed and sent, so each
		// request carries a distinct nonce.
		String timestamp = System.currentTimeMillis()+"_"+mRandom.nextInt();
		String signature = signature(api, APP_KEY, auth_token, timestamp);
		
		if( api.indexOf('&') == -1 && api.indexOf('?') == -1 )
			api += "?timestamp=" + timestamp + "&signature=" + signature;
		else
			api += "&timestamp=" + timestamp + "&signature=" + signature;
		if( auth_token != null )
			api += "&auth_token=" + utils.URLEncode( auth_token );
		
		if( current_version != null )
			api += "&version=" + utils.URLEncode(current_version);
		if( api_version != null )
			api += "&api=" + utils.URLEncode(api_version);
		if( platform != null )
			api += "&platform=" + utils.URLEncode(platform);
		if( platform_os != null )
			api += "&os=" + utils.URLEncode(platform_os);
		if( device_uuid != null )
			api += "&uuid=" + utils.URLEncode(device_uuid);
		if( app_channel != null )
			api += "&channel=" + utils.URLEncode(app_channel);
		return api;
		
	}

    /**
     * Signs the path without its query and moves every parameter into post_body. The URL returned
     * has the query removed, and the caller posts to it.
     */
    public static final synchronized String signature( String _api, String APP_KEY, String auth_token, Dictionary<String,Object> post_body )
    {
        int query_index = _api.indexOf("?");
        String api,params;
        if( query_index == -1)
        {
            api = _api;
            params = "";
        }
        else
        {
            api = _api.substring(0,query_index);
            params = _api.substring(query_index+1);

        }

        // For example, "x=1&y=%20" puts x="1" and y=" " into the body. A part with no "=" or an
        // empty value is dropped.
        String[] paramArray =  params.split("&");
        if( paramArray != null )
        {
            for( String s : paramArray )
            {
                String[] v = s.split("=");
                if( v.length > 1 )
                    post_body.put( v[0], URLDecoder.decode(v[1]));
            }

        }

        String timestamp = System.currentTimeMillis()+"_"+mRandom.nextInt();

        String signature = signature(api, APP_KEY, auth_token, timestamp);

        if( auth_token != null )
            post_body.put("auth_token",auth_token);

        post_body.put("timestamp", timestamp);
        post_body.put("signature", signature);

        if( current_version != null )
            post_body.put("version", current_version);
        if( api_version != null )
            post_body.put("api", api_version);
        if( platform != null )
            post_body.put("platform", platform);
        if( platform_os != null )
            post_body.put("os", platform_os);
        if( device_uuid != null )
            post_body.put("uuid", device_uuid);
        if( app_channel != null )
            post_body.put("channel", app_channel);
        return api;

    }
}
