package ir.fennolin.sdk_notif.view;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import ir.fennolin.sdk_notif.model.model.Constant;
import ir.fennolin.sdk_notif.model.model.SharedPreferences;
import ir.fennolin.sdk_notif.presenter.ResponseListener;
import ir.fennolin.sdk_notif.presenter.register.UnsubscribeContract;
import ir.fennolin.sdk_notif.presenter.register.UnsubscribePresenterImpl;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Unsubscribes the device. When stored data holds a positive ssoId, it leaves the appId topic and
 * asks the presenter to unsubscribe. Otherwise it clears the stored info and reports success.
 * Results reach the caller only through the ResponseListener.
 */
public class UnregisterApp implements UnsubscribeContract.UnsubscribeView {

    private static final String TAG = "RegisterApp";
    private static final String PLATFORM = "ANDROID";

    private Context context;
    private String apiToken;
    private String fcmToken;
    private String appId;
    private HashMap<String, String> data;
    private ResponseListener responseListener;
    private UnsubscribeContract.UnsubscribePresenter unsubscribePresenter;
    private Long ssoId;
    private Constant.SERVERS server;

    private FirebaseApp firebaseApp;

    /**
     * This constructor takes no Context and does not call unsubscribe, so it starts nothing.
     */
    public UnregisterApp(String apiToken, String fcmToken, String appId, ResponseListener responseListener, Constant.SERVERS server) {
        this.apiToken = apiToken;
        this.fcmToken = fcmToken;
        this.appId = appId;
        this.responseListener = responseListener;
        unsubscribePresenter = new UnsubscribePresenterImpl(this);
        this.server = server;
    }

    /**
     * Unsubscription starts inside this constructor. All fields are set first because unsubscribe
     * and its callback read them.
     */
    public UnregisterApp(Context context, String apiToken, String fcmToken, String appId, HashMap<String, String> data,
                          ResponseListener responseListener, Constant.SERVERS server) {
        this.context = context;
        this.apiToken = apiToken;
        this.fcmToken = fcmToken;
        this.appId = appId;
        this.data = data;
        this.responseListener = responseListener;
        this.server = server;
        unsubscribePresenter = new UnsubscribePresenterImpl(this);

        Log.d(TAG, "Unregister App");

        unsubscribe();
    }

    /**
     * Same as the previous constructor, plus ssoId, which is forwarded to the presenter.
     */
    public UnregisterApp(Context context, String apiToken, String fcmToken, String appId, HashMap<String, String> data,
                          ResponseListener responseListener, Long ssoId, Constant.SERVERS server) {
        this.context = context;
        this.apiToken = apiToken;
        this.fcmToken = fcmToken;
        this.appId = appId;
        this.data = data;
        this.responseListener = responseListener;
        this.ssoId = ssoId;
        this.server = server;
        this.unsubscribePresenter = new UnsubscribePresenterImpl(this);

        Log.d(TAG, "Register App");

        unsubscribe();
    }

    public Context getContext() {
        return context;
    }

    public String getApiToken() {
        return apiToken;
    }

    public String getFcmToken() {
        return fcmToken;
    }

    public String getAppId() {
        return appId;
    }

    public HashMap<String, String> getData() {
        return data;
    }

    public ResponseListener getResponseListener() {
        return responseListener;
    }

    public Long getSsoId() {
        return ssoId;
    }

    public Constant.SERVERS getServer() {
        return server;
    }

    /**
     * {@code UnregisterApp} builder static inner class.
     */
    public static final class Builder {
        private Context context;
        private String apiToken;
        private String fcmToken;
        private String appId;
        private HashMap<String, String> data;
        private ResponseListener responseListener;
        private Long ssoId;
        /**
         * Unlike RegisterApp.Builder this has no default, so server stays null unless setServer is
         * called.
         */
        private Constant.SERVERS server;

        public Builder() {
        }

        public Builder(@NonNull UnregisterApp unregisterApp) {
            this.context = unregisterApp.context;
            this.apiToken = unregisterApp.apiToken;
            this.fcmToken = unregisterApp.fcmToken;
            this.appId = unregisterApp.appId;
            this.data = unregisterApp.data;
            this.responseListener = unregisterApp.responseListener;
            this.ssoId = unregisterApp.ssoId;
            this.server = unregisterApp.server;
        }

        /**
         * Sets the {@code apiToken} and returns a reference to this Builder so that the methods can be chained together.
         *
         * @param apiToken the {@code apiToken} to set
         * @return a reference to this Builder
         */
        public Builder setApiToken(String apiToken) {
            this.apiToken = apiToken;
            return this;
        }

        /**
         * Sets the {@code fcmToken} and returns a reference to this Builder so that the methods can be chained together.
         *
         * @param fcmToken the {@code fcmToken} to set
         * @return a reference to this Builder
         */
        public Builder setFcmToken(String fcmToken) {
            this.fcmToken = fcmToken;
            return this;
        }

        /**
         * Sets the {@code appId} and returns a reference to this Builder so that the methods can be chained together.
         *
         * @param appId the {@code appId} to set
         * @return a reference to this Builder
         */
        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        /**
         * Sets the {@code data} and returns a reference to this Builder so that the methods can be chained together.
         *
         * @param data the {@code data} to set
         * @return a reference to this Builder
         */
        public Builder setData(HashMap<String, String> data) {
            this.data = data;
            return this;
        }

        /**
         * Sets the {@code context} and returns a reference to this Builder so that the methods can be chained together.
         *
         * @param context the {@code context} to set
         * @return a reference to this Builder
         */
        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        /**
         * Sets the {@code responseListener} and returns a reference to this Builder so that the methods can be chained together.
         *
         * @param responseListener the {@code responseListener} to set for return a server responses
         * @return a reference to this Builder
         */
        public Builder setResponseListener(ResponseListener responseListener) {
            this.responseListener = responseListener;
            return this;
        }

        /**
         * Sets the {@code ssoId} and returns a reference to this Builder so that the methods can be chained together.
         *
         * @param ssoId the {@code ssoId} to set for user id
         * @return a reference to this Builder
         */
        public Builder setSsoId(Long ssoId) {
            this.ssoId = ssoId;
            return this;
        }

        /**
         * Sets the {@code server} and returns a reference to this Builder so that the methods can be chained together.
         *
         * @param server the {@code server} to set for type of servers
         * @return a reference to this Builder
         */
        public Builder setServer(Constant.SERVERS server) {
            this.server = server;
            return this;
        }

        /**
         * Creates an {@code UnregisterApp} from the parameters previously set, which starts the unsubscription.
         */
        @NonNull
        public void build() {
            // The instance is not kept. Its constructor starts unsubscription, and results arrive
            // only through the listener.
            new UnregisterApp(context,
                    apiToken,
                    fcmToken,
                    appId,
                    data,
                    responseListener,
                    ssoId,
                    server);
        }
    }

    void unsubscribe() {
        try {
            // A null result makes the next line throw NullPointerException, which the catch below
            // reports through onError.
            JSONObject tokenObject = unsubscribePresenter.checkRegister(getContext());

            // This is the reverse of RegisterApp's check: only a stored positive ssoId leads to a
            // server call. A missing ssoId reads as 0.
            if (tokenObject.optLong("ssoId") > 0) {
                String token = tokenObject.optString("fcmToken");
                // optString gives an empty string when fcmToken is absent, so a missing token ends
                // in "Token not available" without calling Firebase.
                if (!token.matches("")) {
                    // The catch below does not cover this callback, which runs after unsubscribe
                    // has returned. In secondary mode the topic is left through the SDK's own app.
                    if (SharedPreferences.getSecondary(getContext())) firebaseApp = FirebaseApp.getInstance("POD-NTF-PSH-SDK");
                    FirebaseMessaging firebaseMessaging = firebaseApp != null ? firebaseApp.get(FirebaseMessaging.class) : FirebaseMessaging.getInstance();
                    firebaseMessaging.unsubscribeFromTopic(getAppId())
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    String deviceId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                                    String packageName = getContext().getPackageName();

                                    if (task.isSuccessful()) {
                                        // A non-empty data map selects the overload that forwards
                                        // it. A null map and an empty map both use the overload
                                        // without data.
                                        if (getData() != null && getData().size() > 0) {
                                            // This passes false where RegisterApp passes true in
                                            // the same position, and it passes the stored fcmToken
                                            // rather than a freshly fetched one.
                                            unsubscribePresenter.unsubscribe(getContext(), getApiToken(), token, getAppId(), deviceId, PLATFORM, false, getData(), getSsoId(), packageName, getServer());
                                        } else {
                                            unsubscribePresenter.unsubscribe(getContext(), getApiToken(), token, getAppId(), deviceId, PLATFORM, false, getSsoId(), packageName, getServer());
                                        }
                                    } else {
                                        onError(task.getException());
                                    }
                                }
                            });
                } else {
                    onError(new Exception("Token not available"));
                }
            } else {
                // Nothing is sent to the server on this path. Local registration data is dropped
                // and success is reported.
                SharedPreferences.clearInfo(context);

                onSuccess();
            }
        } catch (Exception ex) {

            Log.d(TAG, "Exception: " + ex.getMessage());

            onError(ex);
        }
    }

    /**
     * With a null listener this goes to onError, which throws RuntimeException.
     */
    @Override
    public void onSuccess() {
        if (responseListener != null) {
            responseListener.onUnsubscribe();
        } else {
            onError(new Exception("Listener can not be null"));
        }
    }

    /**
     * Throws RuntimeException when no listener is set, instead of dropping the error.
     */
    @Override
    public void onError(Exception ex) {
        if (responseListener != null) {
            responseListener.onError(ex);
        } else {
            throw new RuntimeException("Listener can not be null");
        }
    }

}
