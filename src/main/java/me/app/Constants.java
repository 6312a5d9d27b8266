/*
 * Holds app-wide int codes and one display flag as compile-time constants. Codes are distinct
 * within each prefix group but repeat across groups (SITE_QQ, GLOBAL_DIALOG_TYPE_WEB,
 * GLOBAL_DIALOG_OPE_DEFAULT and STATUS_BE_WANTED all equal 2), so a value only has meaning next to
 * its group.
 */
package me.app;

public abstract class Constants {
    public static final boolean SHOW_ERROR_CODE = true;					//是否在Dialog里显示错误码
    public static final int INTENT_SENIOR_SEARCH = 101;
    public static final int INTENT_SELECT_CATEGORY = 102;
	public static final int INTENT_SET_PRICE = 103;
	public static final int INTENT_FINISH_INFO = 106;
	
	/**
	 * INTENT_* and CHOOSE_* share one numbering run from 101 to 110, with 104 and 105 unused, so a
	 * new code here must avoid those values to stay distinct.
	 */
	public static final int CHOOSE_POI = 107;
	public static final int CHOOSE_CITY = 108;
	public static final int CHOOSE_PERSON = 109;

    public static final int SITE_QQ = 2;
    public static final int SITE_WEIBO = 3;
    public static final int SITE_RENN = 4;

    public static final int GLOBAL_DIALOG_TYPE_LOCAL = 1;
    public static final int GLOBAL_DIALOG_TYPE_WEB = 2;

    public static final int GLOBAL_DIALOG_OPE_DEFAULT = 2;
    public static final int GLOBAL_DIALOG_OPE_OPEN_URL = 3;
	

	public static final int STATUS_BE_WANTED = 2;
	public static final int STATUS_BE_WANTED_BUT_EXPIRED = 3;
	
	public static final int STATUS_NEVER_BE_REQUESTED = 4;
	public static final int STATUS_BE_REQUESTED = 5;
	public static final int STATUS_NEVER_BE_FOLLOWED = 6;
	public static final int STATUS_BE_FOLLOWED = 7;
    public static final int STATUS_NEVER_BE_WANTED = 1;
	
	public static final int CHOOSE_IMAGE = 110;
}
