/*
 * Configures and starts push registration for the host app, and offers unsubscribe.
 * PushSdk.Builder checks the required settings and constructs the instance, storing it in the
 * static field that getInstance reads. Each constructor saves the owner flag, the server and the
 * secondary flag to SharedPreferences and then calls registerApp, so construction itself starts
 * registration. unsubscribe requires a stored fcmToken and hands the work to UnregisterApp, and
 * errors are reported to the ResponseListener.
 */
package ir.fennolin.sdk_notif.view;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ir.fennolin.sdk_notif.model.model.Constant;
import ir.fennolin.sdk_notif.model.model.SharedPreferences;
import ir.fennolin.sdk_notif.presenter.ResponseListener;

import java.util.HashMap;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class PushSdk {

    private static final String TAG = "PushSdk";
    /**
     * Only Builder.build sets this field, so instances made by calling a constructor directly are
     * not stored here.
     */
    private static PushSdk pushSdk;
    private Context context;
    private String apiToken;
    private String appId;
    private HashMap<String, String> data = null;
    private ResponseListener responseListener;
    /**
     * This flag is never reassigned here, so the owner flag saved by both constructors is always
     * false.
     */
    private boolean handleNotification = false;
    private Long ssoId;
    private Constant.SERVERS server;
    private boolean isSecondary = false;

    /**
     * Returns the instance from the most recent Builder.build, or null if none has been built.
     */
    public static PushSdk getInstance() {
        if (pushSdk != null)
            return pushSdk;
        else
            return null;
    }


    /**
     * Creates an instance without an ssoId. The server is saved before registerApp runs, and
     * StatusPresenterImpl later reads it back from SharedPreferences to pick its base path.
     */
    public PushSdk(Context context, String apiToken, String appId, HashMap<String, String> data, ResponseListener responseListener, Constant.SERVERS server, boolean isSecondary) {
        this.context = context;
        this.apiToken = apiToken;
        this.appId = appId;
        this.data = data;
        this.responseListener = responseListener;
        this.server = server;
        this.isSecondary=isSecondary;
        SharedPreferences.saveOwner(this.context, handleNotification);
        SharedPreferences.saveServer(this.context,this.server);
        SharedPreferences.saveSecondary(this.context,this.isSecondary);
        registerApp();
    }

    /**
     * Same as the other constructor but also keeps ssoId; Builder.build uses this one.
     */
    public PushSdk(Context context, String apiToken, String appId, HashMap<String, String> data, ResponseListener responseListener
            , Long ssoId
            , Constant.SERVERS server
            ,boolean isSecondary) {
        this.context = context;
        this.apiToken = apiToken;
        this.appId = appId;
        this.data = data;
        this.responseListener = responseListener;
        this.ssoId = ssoId;
        this.server = server;
        this.isSecondary=isSecondary;
        SharedPreferences.saveOwner(this.context, handleNotification);
        SharedPreferences.saveServer(this.context,this.server);
        SharedPreferences.saveSecondary(this.context,this.isSecondary);
        registerApp();
    }

    public String getApiToken() {
        return apiToken;
    }

    public String getAppId() {
        return appId;
    }

    public HashMap<String, String> getData() {
        return data;
    }

    public Context getContext() {
        return context;
    }

    public ResponseListener getResponseListener() {
        return responseListener;
    }

    public void setResponseListener(ResponseListener responseListener) {
        this.responseListener = responseListener;
    }

    public boolean isSecondary() {
        return isSecondary;
    }

    public Long getSsoId() {
        return ssoId;
    }

    public Constant.SERVERS getServer() {
        return server;
    }

    public static final class Builder {
        private String apiToken;
        private String appId;
        private HashMap<String, String> data = null;
        private Context context;
        private ResponseListener responseListener;
        private Long ssoId;
        /**
         * Defaults to PRODUCTION when setServer is not called.
         */
        private Constant.SERVERS server = Constant.SERVERS.PRODUCTION;
        private boolean isSecondary = false;

        public Builder() {
        }

        public Builder(@NonNull PushSdk pushSdk) {
            // Copies an existing instance's settings, so build() then registers again and replaces
            // the static instance.
            Objects.requireNonNull(pushSdk);
            this.apiToken = pushSdk.apiToken;
            this.appId = pushSdk.appId;
            this.data = pushSdk.data;
            this.responseListener = pushSdk.responseListener;
            this.context = pushSdk.context;
            this.ssoId = pushSdk.ssoId;
            this.server = pushSdk.server;
            this.isSecondary = pushSdk.isSecondary;
        }

        @NonNull
        public Builder setApiToken(String apiToken) {
            this.apiToken = apiToken;
            return this;
        }

        @NonNull
        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        @Nullable
        public Builder setData(HashMap<String, String> data) {
            this.data = data;
            return this;
        }

        @NonNull
        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        @NonNull
        public Builder setResponseListener(ResponseListener responseListener) {
            this.responseListener = responseListener;
            return this;
        }

        public Builder setSsoId(@Nullable Long ssoId) {
            this.ssoId = ssoId;
            return this;
        }

        public Builder setServer(Constant.SERVERS server) {
            this.server = server;
            return this;
        }

        public Builder setSecondary(boolean secondary) {
            isSecondary = secondary;
            return this;
        }

        /**
         * Validates before constructing. appId, context and responseListener must be set, and an
         * ssoId requires an apiToken, while an apiToken alone, or neither, is accepted. Each call
         * creates a new instance, which starts a new registration and replaces the static one.
         */
        public PushSdk build() {
            Objects.requireNonNull(appId, "AppId can not be null, Null set setAppId() method");
            Objects.requireNonNull(context, "Context can not be Null, please set setContext() method");
            Objects.requireNonNull(responseListener, "Response callback can not be Null, please set setResponseListener() method");
            if (ssoId != null && apiToken == null) {
                throw new RuntimeException("When use ssoId we need to ApiToken,please use setApiToken() method and set ApiToken");
            }
            pushSdk = new PushSdk(context, apiToken, appId, data, responseListener, ssoId, server, isSecondary);
            return pushSdk;
        }
    }

    /**
     * Passes every stored setting, including responseListener, to RegisterApp.Builder and builds
     * it; the built object is not kept.
     */
    private void registerApp() {
        new RegisterApp.Builder()
                .setContext(getContext())
                .setAppId(getAppId())
                .setData(getData())
                .setSsoId(getSsoId())
                .setServer(getServer())
                .setApiToken(getApiToken())
                .setResponseListener(responseListener)
                .build();
    }

    /**
     * Requires a non-empty fcmToken in the stored info. A missing key makes getString throw
     * JSONException, and an empty value is reported as a RuntimeException; both go to onError and
     * no unregister is attempted. The apiToken argument, not the stored one, is what goes to
     * UnregisterApp.
     */
    public void unsubscribe(String apiToken) {
        JSONObject info = SharedPreferences.getInfo(getContext());
        try {
            if (info.getString("fcmToken").matches("")) {
                getResponseListener().onError(new RuntimeException("fcmToken can not be found"));
                return;
            }
        } catch (JSONException e) {
            getResponseListener().onError(e);
            return;
        }
        new UnregisterApp.Builder()
                .setContext(getContext())
                .setAppId(getAppId())
                .setData(getData())
                .setSsoId(getSsoId())
                .setServer(getServer())
                .setApiToken(apiToken)
                .setResponseListener(responseListener)
                .build();
    }

}
