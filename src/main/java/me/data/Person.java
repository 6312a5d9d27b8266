/*
 * Holds one person's profile from the info endpoint. It is cached, and loaded in the constructor,
 * only when the person is the current account's. Follow and unfollow messages for this person
 * adjust the "relation" value and report OPERATION_RELATION_CHANGE.
 */
package me.data;

import util.misc.JsonUtils;
import util.network.SingleApiTaskChain;

public class Person extends SimpleData {

    long mPersonID;
    public static final int SEX_SECRET = 0;
    public static final int SEX_MALE = 1;
    public static final int SEX_FEMALE = 2;
    public static final int OPERATION_RELATION_CHANGE = 1;

    @Override
    protected String getCacheFileKey() {
        // For the account's own person ID 42 this gives "person42"; for anyone else it gives null.
        return mPersonID == mTransit.mAccount.getPersonID() ? "person" + String.valueOf(mPersonID) : null;
    }

    @Override
    protected SingleApiTaskChain refresh_operation() {
        String api = "/person/info.json?person_id=" + mPersonID + "&auth_token=";
        return new SingleApiTaskChain(api);
    }

    public Person(long person_id) {
        mPersonID = person_id;
        if (person_id == mTransit.mAccount.getPersonID()) {
            loadCache();
        }
    }

    /**
     * Every assignment is saved at once.
     */
    @Override
    public void setData(Object data) {
        this.data = data;
        saveCache();
    }

    @Override
    public void messageHandler(String message, int param1, int param2, Object params) {
        if (message.equals("follow_person")) {
            // params must be a Long person ID.
            long person_id = (Long) params;
            if (person_id == mPersonID) {
                int relation = JsonUtils.getInteger(data, "relation", -1);
                // param1 1 means success: relation -1 becomes 1 and 0 becomes 2, and other values
                // are stored unchanged. Any other param1 reports ERROR_UNKNOW and changes nothing.
                if (param1 == 1) {
                    if (relation == -1) {
                        relation = 1;
                    } else if (relation == 0) {
                        relation = 2;
                    }
                    JsonUtils.setInteger(data, "relation", relation);
                    InvokeCallback(ERROR_SUCCESSFULL, OPERATION_RELATION_CHANGE, null, null);
                } else {
                    InvokeCallback(ERROR_UNKNOW, OPERATION_RELATION_CHANGE, null, null);
                }
            }
        } else if (message.equals("unfollow_person")) {
            long person_id = (Long) params;
            if (person_id == mPersonID) {
                int relation = JsonUtils.getInteger(data, "relation", -1);
                // On success, 2 becomes 0 and 0 or 1 becomes -1, with other values unchanged; a
                // missing relation counts as -1.
                if (param1 == 1) {
                    if (relation == 2) {
                        relation = 0;
                    } else if (relation == 0 || relation == 1) {
                        relation = -1;
                    }
                    JsonUtils.setInteger(data, "relation", relation);
                    InvokeCallback(ERROR_SUCCESSFULL, OPERATION_RELATION_CHANGE, null, null);
                } else {
                    InvokeCallback(ERROR_UNKNOW, OPERATION_RELATION_CHANGE, null, null);
                }
            }
        }
    }

    public long getPersonID() {
        return mPersonID;
    }

    /**
     * Builds a new object with only "name" and "logo", so changes to it do not reach data.
     */
    public Object getPersonInfo() {
        Object ret = JsonUtils.New(false);
        JsonUtils.setString(ret, "name", JsonUtils.getString(data, "name", null));
        JsonUtils.setString(ret, "logo", JsonUtils.getString(data, "logo", null));
        return ret;
    }
}
