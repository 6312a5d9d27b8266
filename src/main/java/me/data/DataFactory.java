/*
 * Keeps a reference-counted chain of Data objects and shares one instance per class and
 * DataTransit key. CreateData first searches the chain for a matching item and returns it
 * retained. Otherwise it builds a new instance by reflection: it fills in the key's account,
 * publishes the key through Data's static construct transit during the constructor call, and maps
 * the key's fields onto the constructor's parameters by type. FindData, BoardCastMessage and
 * EnumrateData walk the same chain through each item's mNext, with a null class or key matching
 * any item.
 */
package me.data;

import java.lang.reflect.Constructor;
import java.lang.reflect.Type;

import util.misc.ReferenceCountList;

public class DataFactory extends ReferenceCountList {

    /**
     * An existing match is returned after retain(), so the caller holds one more reference each
     * time it is reused.
     */
    public Data CreateData(Class<? extends Data> _class, DataTransit uid) {
        Data list = (Data)mList.mNext;
        Data temp;
        while (list != null) {
            temp = (Data)list.mNext;
            if (_class.isInstance(list) && DataTransit.CompareTransit(list.mTransit, uid)) {
                return (Data)list.retain();
            }
            list = temp;
        }

        // Saves the outer construct transit and restores it afterwards, so a CreateData call made
        // from inside a constructor does not leave the outer key replaced.
        DataTransit last_uid = Data.GetDataConstructTransit();
        DataTransit t_uid = new DataTransit(uid);
        // A missing account becomes the current account when it has an auth token, otherwise the
        // anonymous account, mirroring the substitution in CompareTransit.
        if (t_uid.mAccount == null) {
            t_uid.mAccount = Common.GetSingletonsInstance().getAccount();
            if (t_uid.mAccount == null || t_uid.mAccount.getAuthToken() == null) {
                t_uid.mAccount = Common.GetSingletonsInstance().GetAnonymousAccount();
            }
        }
        // The new object's DataConstruct copies this transit into its mTransit.
        Data.SetDataConstructTransit(t_uid);
        Data data = null;
        try {
            // Only the first public constructor returned by reflection is used.
            Constructor<?> cons[] = _class.getConstructors();
            if (cons.length > 0) {
                int ii = 0;
                int il = 0;
                Type types[] = cons[0].getGenericParameterTypes();
                Object params[] = new Object[types.length];
                // Parameters are filled by type in order: each String gets m_sArg0, ints take
                // m_iArg0, m_iArg1, m_iArg2 in turn, longs take m_lArg0 then m_lArg1, and other
                // types get null; for (String, int, long, int) this gives m_sArg0, m_iArg0,
                // m_lArg0, m_iArg1.
                for (int i = 0; i < params.length; i++) {
                    if (types[i] == String.class) {
                        params[i] = t_uid.m_sArg0;
                    }
                    else if (types[i] == int.class) {
                        if (ii == 0) {
                            params[i] = t_uid.m_iArg0;
                        }
                        else if (ii == 1) {
                            params[i] = t_uid.m_iArg1;
                        }
                        else if (ii == 2) {
                            params[i] = t_uid.m_iArg2;
                        }
                        ii++;
                    }
                    else if (types[i] == long.class) {
                        if (il == 0) {
                            params[i] = t_uid.m_lArg0;
                        }
                        else if (il == 1) {
                            params[i] = t_uid.m_lArg1;
                        }
                        il++;
                    }
                    else {
                        params[i] = null;
                    }
                }
                data = (Data)cons[0].newInstance(params);
                assert(data.mTransit != null);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        Data.SetDataConstructTransit(last_uid);
        // Adding the new item to the chain lets later CreateData and FindData calls find it.
        add_item(data);
        return data;
    }

    // 找到已存在的Data
    public Data FindData(Class<? extends Data> _class, DataTransit uid) {
        Data list = (Data)mList.mNext;
        Data temp;
        while (list != null) {
            temp = (Data)list.mNext;
            if (_class.isInstance(list) && DataTransit.CompareTransit(list.mTransit, uid)) {
                return list;
            }
            list = temp;
        }
        return null;
    }

    /**
     * The next item is read before the handler runs, and the current one is retained around
     * messageHandler so it stays alive during the call.
     */
    public void BoardCastMessage(Class<? extends Data> _class, DataTransit uid, String msg, int p0, int p1, Object arg) {
        Data data = (Data)mList.mNext;
        while (data != null) {
            Data next = (Data)data.mNext;
            if (_class == null || _class.isInstance(data)) {
                if (uid == null || DataTransit.CompareTransit(data.mTransit, uid)) {
                    data.retain();
                    data.messageHandler(msg, p0, p1, arg);
                    data.release();
                }
            }
            data = next;
        }
    }

    /**
     * Return false to stop the enumeration early.
     */
    public interface EnumrateCallback {
        public boolean enumrate(Data data);
    }

    /**
     * A null callback is a no-op; unlike BoardCastMessage, items are not retained around the
     * callback.
     */
    public void EnumrateData(Class<? extends Data> _class, DataTransit uid, EnumrateCallback callback) {
        if (callback == null) {
            return;
        }
        Data data = (Data)mList.mNext;
        while (data != null) {
            Data next = (Data)data.mNext;
            if (_class == null || _class.isInstance(data)) {
                if (uid == null || DataTransit.CompareTransit(data.mTransit, uid)) {
                    if (!callback.enumrate(data)) {
                        // stop enum
                        return;
                    }
                }
            }
            data = next;
        }
    }
}
