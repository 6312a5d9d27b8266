package util.misc;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The device's identity for the server: a random UUID made on first use and kept for the life of
 * the install.
 */
public class DeviceUuidFactory {
    private static final String PREFS_FILE = "device_id";
    private static final String PREFS_DEVICE_ID = "device_id";

    private final UUID uuid;

    public DeviceUuidFactory(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        String id = prefs.getString(PREFS_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // commit writes at once, so the id is on disk before it is used. Clearing the app's
            // data makes a new one.
            prefs.edit().putString(PREFS_DEVICE_ID, id).commit();
        }
        // A stored value not in UUID form makes fromString throw.
        uuid = UUID.fromString(id);
    }

    public UUID getDeviceUuid() {
        return uuid;
    }
}
