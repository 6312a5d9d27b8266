/*
 * Holds the account and argument fields that identify a Data instance and feed its constructor.
 * CompareTransit decides whether two keys match: a null account stands for the current
 * authenticated account or the anonymous one.
 */
package me.data;

public class DataTransit {
	public UserAccount mAccount; //当前账户
	public String m_sArg0;
	public long     m_lArg0;
	public long     m_lArg1;
	public int      m_iArg0;
	public int      m_iArg1;
	public int      m_iArg2;
	public Object   mTemp;

	//for DataFactory用来查找对象的条件
	public DataTransit() {
	}

	/**
	 * Copies every field except mTemp; a null source leaves all fields at their defaults.
	 */
	public DataTransit(DataTransit cp) {
		if (cp != null) {
			mAccount = cp.mAccount;
			m_sArg0 = cp.m_sArg0;
			m_lArg0 = cp.m_lArg0;
			m_lArg1 = cp.m_lArg1;
			m_iArg0 = cp.m_iArg0;
			m_iArg1 = cp.m_iArg1;
			m_iArg2 = cp.m_iArg2;
		}
	}

	/**
	 * The reference check also covers both arguments being null.
	 */
	public static boolean CompareTransit(DataTransit uid1, DataTransit uid2) {
		boolean ret = true;
		if (uid1 == uid2) {
			return true;
		}
		// Works on copies so that filling in the account does not modify the callers' objects.
		DataTransit u1 = new DataTransit(uid1);
		DataTransit u2 = new DataTransit(uid2);
		if (u1.mAccount == null) {
			u1.mAccount = Common.GetSingletonsInstance().getAccount();
			if (u1.mAccount == null || u1.mAccount.getAuthToken() == null) {
				u1.mAccount = Common.GetSingletonsInstance().GetAnonymousAccount();
			}
		}
		if (u2.mAccount == null) {
			u2.mAccount = Common.GetSingletonsInstance().getAccount();
			if (u2.mAccount == null || u2.mAccount.getAuthToken() == null) {
				u2.mAccount = Common.GetSingletonsInstance().GetAnonymousAccount();
			}
		}
		// Both strings null counts as equal, exactly one null as unequal, and otherwise equals()
		// decides.
		if (u1.m_sArg0 == null && u2.m_sArg0 != null) {
			ret = false;
		}
		else if (u1.m_sArg0 != null && u2.m_sArg0 == null) {
			ret = false;
		}
		else if (!(u1.m_sArg0 == null && u2.m_sArg0 == null)) {
			ret = u1.m_sArg0.equals(u2.m_sArg0);
		}
		// Accounts are compared by reference after substitution, so a key with a null account
		// matches one that holds the current account.
		ret &= (u1.m_lArg0 == u2.m_lArg0 && u1.m_lArg1 == u2.m_lArg1 && u1.m_iArg0 == u2.m_iArg0 && u1.m_iArg1 == u2.m_iArg1 && u1.m_iArg2 == u2.m_iArg2 && u1.mAccount == u2.mAccount);
		u1.mAccount = null;
		u1.mTemp = null;
		u1.m_sArg0 = null;
		u2.mAccount = null;
		u2.mTemp = null;
		u2.m_sArg0 = null;
		return ret;
	}
}
