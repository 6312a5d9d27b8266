/*
 * Lazily builds one shared instance that wires the data layer together. It holds a DataFactory,
 * the main, anonymous and memory user accounts, a MessageNumber bound to the main account, three
 * HttpManager and APIManager pairs, and polling, captcha and preference objects. Other code
 * reaches these through GetSingletonsInstance and its public fields. mGPSService is not set here
 * and stays null until assigned from outside. TimeToStringForNow turns a timestamp into Chinese
 * relative text measured against the server-calibrated clock.
 */
package me.data;

import java.util.Date;
import java.util.Dictionary;
import java.util.Hashtable;

import util.geo.GPSService;
import util.misc.Calibrator;
import util.misc.PollingManager;
import util.network.APIManager;
import util.network.HttpManager;

public class Common {
    private final static String ANONYMOUS_ACCOUNT = "anonymous";// 匿名用户
    private final static String MAIN_ACCOUNT = "main";// 登录的用户

    /**
     * Holds only the main and anonymous accounts; the memory account is kept apart and cannot be
     * looked up by key.
     */
    private Dictionary<String, UserAccount> accounts;
    private UserAccount mMemoryAccount;
    public Preference mSetting;

    public DataFactory mDataFactory;
    public HttpManager mHttp;
    public APIManager mSingleTaskApiRequest;

    public HttpManager mMultiHttpManager;
    public APIManager mMultiTaskManager;
    public Captcha mValidate;
    public PollingManager mPolling;
    public GPSService mGPSService;

    public MessageNumber mMessageNumber;
    public HttpManager mMessageHttpManager;
    public APIManager mMessageTaskManager;

    private static Common instance;

    public static final Common GetSingletonsInstance() {
        if (instance == null) {
            // instance is assigned before any member is built, so the GetSingletonsInstance call
            // made while creating mSetting returns this half-built object instead of recursing.
            instance = new Common();

            // The factory comes first because every CreateData call below uses it.
            instance.mDataFactory = new DataFactory();
            instance.accounts = new Hashtable<String, UserAccount>();
            DataTransit uid = new DataTransit();
            uid.m_sArg0 = MAIN_ACCOUNT;
            instance.accounts
                    .put(MAIN_ACCOUNT, (UserAccount) instance.mDataFactory.CreateData(UserAccount.class, uid));
            uid.m_sArg0 = ANONYMOUS_ACCOUNT;
            instance.accounts.put(ANONYMOUS_ACCOUNT, (UserAccount) instance.mDataFactory.CreateData(UserAccount.class,
                    uid));
            uid.m_sArg0 = "memory";
            instance.mMemoryAccount = (UserAccount) instance.mDataFactory.CreateData(UserAccount.class, uid);

            DataTransit uid1 = new DataTransit();
            // MessageNumber is created after the main account because it receives that account
            // through the transit.
            uid1.mAccount = instance.accounts.get(MAIN_ACCOUNT);
            instance.mMessageNumber = (MessageNumber) instance.mDataFactory
                    .CreateData(MessageNumber.class, uid1);

            // Captcha sends its image and submit requests through this manager.
            instance.mHttp = new HttpManager(1);
            instance.mSingleTaskApiRequest = new APIManager(instance.mHttp);

            instance.mMultiHttpManager = new HttpManager(5);
            instance.mMultiTaskManager = new APIManager(instance.mMultiHttpManager);

            instance.mPolling = new PollingManager();
            instance.mValidate = (Captcha) instance.mDataFactory.CreateData(Captcha.class, null);
            instance.mSetting = (Preference) GetSingletonsInstance().mDataFactory
                    .CreateData(Preference.class, null);

            instance.mMessageHttpManager = new HttpManager(1);
            instance.mMessageTaskManager = new APIManager(instance.mMessageHttpManager);
        }

        return instance;
    }

    public UserAccount GetAnonymousAccount() {
        return accounts.get(ANONYMOUS_ACCOUNT);
    }

    public UserAccount getAccount() {
        return accounts.get(MAIN_ACCOUNT);
    }

    public UserAccount getMemoryAccount() {
        return mMemoryAccount;
    }

    /**
     * time is in seconds: it is compared with server milliseconds divided by 1000 and later
     * multiplied by 1000. Example: 90 seconds ago is 1.5 minutes, truncated to 1分钟前; 5000 seconds
     * ago gives 1小时前.
     */
    public static String TimeToStringForNow(long time) {
        String strTime = "";

        long now = Calibrator.currentServerMsTime() / 1000;
        double diffTime = (now - time);

        // A difference of zero or less, including a future time, reads as 刚刚.
        if (diffTime < 1) {
            strTime = "刚刚";
        } else if (diffTime / 60 < 1) {
            strTime = (long) diffTime + "秒前";
        } else if (diffTime / 3600 < 1) {
            strTime = (long) (diffTime / 60) + "分钟前";
        } else if (diffTime / 3600 > 1 && diffTime / (86400) < 1) {
            strTime = (long) (diffTime / 3600) + "小时前";
        } else {
            // Date's deprecated getters use the device's default time zone.
            Date date = new Date(time * 1000);
            int year = date.getYear() + 1900;
            int month = date.getMonth() + 1;
            int day = date.getDate();
            int hour = date.getHours();
            int minute = date.getMinutes();

            // Between one day and 365 days (31536000 seconds) the year is dropped: under two days
            // shows 昨天 with the time, under three days shows 前天, and older times show the month
            // and day; anything older still shows the full date.
            if (diffTime / (86400) > 1 && diffTime / (31536000) < 1) {
                if (diffTime / (86400) < 1) {
                    strTime = String.format("%1$02d:%2$02d", hour, minute);
                } else if (diffTime / (86400) < 2) {
                    strTime = String.format("昨天 %1$02d:%2$02d", hour, minute);
                } else if (diffTime / (86400) < 3) {
                    strTime = String.format("前天 %1$02d:%2$02d", hour, minute);
                } else {
                    strTime = String.format("%1$02d月%2$02d日 %3$02d:%4$02d", month, day,
                            hour, minute);
                }
            } else {
                strTime = String.format("%1$04d年%2$02d月%3$02d日 %4$02d:%5$02d", year, month, day, hour,
                        minute);
            }
        }

        return strTime;
    }
}
