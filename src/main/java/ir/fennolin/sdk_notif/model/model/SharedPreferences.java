/*
 * Keeps the SDK's registration data in one encrypted preferences file, "notif-data". Every method
 * builds an AES256-GCM master key, opens the file with AES256-SIV key encryption and AES256-GCM
 * value encryption, then writes or reads a few entries. The save and clear methods write through
 * apply, and the get methods return the values as a JSONObject or a boolean. Each method catches
 * any Exception and only prints it, so a failed save is silent and a failed read returns null, or
 * false for getSecondary.
 */
package ir.fennolin.sdk_notif.model.model;

import android.content.Context;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import org.json.JSONObject;

/**
 * The class name shadows android.content.SharedPreferences, which is why the platform type is
 * written out in full below.
 */
public class SharedPreferences {

    /**
     * Saves the token returned by registration together with the FCM token, SSO id and app id,
     * under the same four keys that getInfo reads back.
     */
    public static void saveInfo(Context context, String token, String fcmToken, Long ssoId, String appId) {
        try {
            // The master key lives in the Android Keystore under the library's default alias, so
            // building it again in each method yields the same key.
            MasterKey masterKey = new MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();

            // The file name and both schemes must match the other methods exactly; opening
            // "notif-data" with different settings would not decrypt the entries written here.
            android.content.SharedPreferences settingPreferences = EncryptedSharedPreferences.create(
                    context,
                    "notif-data",
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
            android.content.SharedPreferences.Editor settingEditor = settingPreferences.edit();
            settingEditor.putString(Constant.TOKEN_KEY, token);
            settingEditor.putString(Constant.FCM_TOKEN_KEY, fcmToken);
            // putLong needs a primitive, so a null SSO id is stored as 0, the same value getInfo
            // returns when nothing was saved; for example saveInfo(ctx, "t", "f", null, "a") later
            // reads back ssoId 0.
            settingEditor.putLong(Constant.SSO_ID_KEY, ssoId == null ? 0 : ssoId);
            settingEditor.putString(Constant.APP_ID_KEY, appId);
            // apply updates the in-memory values at once and writes to disk in the background, so
            // a disk failure is not reported here.
            settingEditor.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Saves the owner flag under the literal key "isOwner", which getOwner reads with false as its
     * default.
     */
    public static void saveOwner(Context context, boolean isOwner) {
        try {
            MasterKey masterKey = new MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();

            android.content.SharedPreferences settingPreferences = EncryptedSharedPreferences.create(
                    context,
                    "notif-data",
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
            android.content.SharedPreferences.Editor settingEditor = settingPreferences.edit();
            settingEditor.putBoolean("isOwner", isOwner);
            settingEditor.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores the enum's name, e.g. "SANDBOX", so getServer returns a string that SERVERS.valueOf
     * can map back; a null server throws inside the try and nothing is saved.
     */
    public static void saveServer(Context context, Constant.SERVERS server) {
        try {
            MasterKey masterKey = new MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();

            android.content.SharedPreferences settingPreferences = EncryptedSharedPreferences.create(
                    context,
                    "notif-data",
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
            android.content.SharedPreferences.Editor settingEditor = settingPreferences.edit();
            settingEditor.putString(Constant.SERVER_KEY, server.name());
            settingEditor.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Saves the secondary flag under the literal key "isSecondary", which getSecondary reads back.
     */
    public static void saveSecondary(Context context, boolean isSecondary) {
        try {
            MasterKey masterKey = new MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();

            android.content.SharedPreferences settingPreferences = EncryptedSharedPreferences.create(
                    context,
                    "notif-data",
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
            android.content.SharedPreferences.Editor settingEditor = settingPreferences.edit();
            settingEditor.putBoolean("isSecondary", isSecondary);
            settingEditor.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Resets token, FCM token and SSO id to their read defaults ("", "" and 0), so getInfo reports
     * them as never set, but leaves appId, the owner flag, the server and the secondary flag
     * untouched; UnsubscribePresenterImpl calls this after the server confirms an unsubscribe.
     */
    public static void clearInfo(Context context) {
        try {
            MasterKey masterKey = new MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();

            android.content.SharedPreferences settingPreferences = EncryptedSharedPreferences.create(
                    context,
                    "notif-data",
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
            android.content.SharedPreferences.Editor settingEditor = settingPreferences.edit();
            settingEditor.putString(Constant.TOKEN_KEY, "");
            settingEditor.putString(Constant.FCM_TOKEN_KEY, "");
            settingEditor.putLong(Constant.SSO_ID_KEY, 0L);
            settingEditor.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the four registration entries into a JSONObject keyed by the same constants, with ""
     * or 0 for anything missing; it returns null if the key or the file cannot be opened, so
     * callers such as checkRegister must null-check.
     */
    public static JSONObject getInfo(Context context) {
        try {
            MasterKey masterKey = new MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();

            android.content.SharedPreferences settingPreferences = EncryptedSharedPreferences.create(
                    context,
                    "notif-data",
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
            String token = settingPreferences.getString(Constant.TOKEN_KEY, "");
            String fcmToken = settingPreferences.getString(Constant.FCM_TOKEN_KEY, "");
            // getLong yields a primitive that is boxed here and stored in the JSON as a number.
            Long ssoId = settingPreferences.getLong(Constant.SSO_ID_KEY, 0);
            String appId = settingPreferences.getString(Constant.APP_ID_KEY, "");
            JSONObject dataObject = new JSONObject();
            dataObject.put(Constant.TOKEN_KEY, token);
            dataObject.put(Constant.FCM_TOKEN_KEY, fcmToken);
            dataObject.put(Constant.SSO_ID_KEY, ssoId);
            dataObject.put(Constant.APP_ID_KEY, appId);
            return dataObject;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Returns {"isOwner": false} when the flag was never saved, and null when the store cannot be
     * opened.
     */
    public static JSONObject getOwner(Context context) {
        try {
            MasterKey masterKey = new MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();

            android.content.SharedPreferences settingPreferences = EncryptedSharedPreferences.create(
                    context,
                    "notif-data",
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );

            boolean isOwner = settingPreferences.getBoolean("isOwner", false);

            JSONObject dataObject = new JSONObject();
            dataObject.put("isOwner", isOwner);
            return dataObject;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Falls back to "PRODUCTION" when no server was saved, so a fresh install reports the
     * production environment.
     */
    public static JSONObject getServer(Context context) {
        try {
            MasterKey masterKey = new MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();

            android.content.SharedPreferences settingPreferences = EncryptedSharedPreferences.create(
                    context,
                    "notif-data",
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );

            String server = settingPreferences.getString(Constant.SERVER_KEY, "PRODUCTION");
            JSONObject dataObject = new JSONObject();
            dataObject.put(Constant.SERVER_KEY, server);
            return dataObject;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Returns false both for an unset flag and for any failure, so the two cases cannot be told
     * apart.
     */
    public static boolean getSecondary(Context context) {
        try {
            MasterKey masterKey = new MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();

            android.content.SharedPreferences settingPreferences = EncryptedSharedPreferences.create(
                    context,
                    "notif-data",
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );

            return settingPreferences.getBoolean("isSecondary", false);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
}
