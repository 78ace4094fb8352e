package ir.fennolin.sdk_notif.view;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import ir.fennolin.sdk_notif.model.model.Constant;
import ir.fennolin.sdk_notif.model.model.SharedPreferences;
import ir.fennolin.sdk_notif.presenter.ResponseListener;
import ir.fennolin.sdk_notif.presenter.register.RegisterContract;
import ir.fennolin.sdk_notif.presenter.register.RegisterPresenterImpl;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Registers the device for push notifications. It sets up a Firebase app, fetches that app's
 * messaging token, subscribes to the appId topic and hands the result to the presenter. Outcomes
 * reach the caller only through the ResponseListener, and with a null listener onError throws.
 */
public class RegisterApp implements RegisterContract.RegisterView {

    private static final String TAG = "RegisterApp";
    private static final String PLATFORM = "ANDROID";

    private Context context;
    private String apiToken;
    private String fcmToken;
    private String appId;
    private HashMap<String, String> data = null;
    private ResponseListener responseListener;
    private RegisterContract.RegisterPresenter registerPresenter;
    private Long ssoId;
    private Constant.SERVERS server;

    private FirebaseApp firebaseApp;

    /**
     * This constructor takes no Context and does not call connectToFCM, so it starts nothing.
     */
    public RegisterApp(String apiToken, String fcmToken, String appId, ResponseListener responseListener, Constant.SERVERS server) {
        this.apiToken = apiToken;
        this.fcmToken = fcmToken;
        this.appId = appId;
        this.responseListener = responseListener;
        registerPresenter = new RegisterPresenterImpl(this);
        this.server = server;
    }

    /**
     * Registration starts inside this constructor. Every field must be assigned before
     * connectToFCM runs, because connectToFCM and its callbacks read the fields through the
     * getters.
     */
    public RegisterApp(Context context,
                        String apiToken,
                        String fcmToken,
                        String appId,
                        HashMap<String, String> data,
                        ResponseListener responseListener,
                        Constant.SERVERS server) {
        this.context = context;
        this.apiToken = apiToken;
        this.fcmToken = fcmToken;
        this.appId = appId;
        this.data = data;
        this.responseListener = responseListener;
        this.server = server;
        this.registerPresenter = new RegisterPresenterImpl(this);

        Log.d(TAG, "Register App");

        connectToFCM();
    }

    /**
     * Same as the previous constructor, plus ssoId, which is passed on to registerToNotification.
     */
    public RegisterApp(Context context,
                        String apiToken,
                        String fcmToken,
                        String appId,
                        HashMap<String, String> data,
                        ResponseListener responseListener,
                        Long ssoId,
                        Constant.SERVERS server) {
        this.context = context;
        this.apiToken = apiToken;
        this.fcmToken = fcmToken;
        this.appId = appId;
        this.data = data;
        this.responseListener = responseListener;
        this.ssoId = ssoId;
        this.server = server;
        this.registerPresenter = new RegisterPresenterImpl(this);

        Log.d(TAG, "Register App");
        connectToFCM();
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
     * {@code RegisterApp} builder static inner class.
     */
    public static final class Builder {
        private Context context;
        private String apiToken;
        private String fcmToken;
        private String appId;
        private HashMap<String, String> data = null;
        private ResponseListener responseListener;
        private Long ssoId;
        /**
         * Used when setServer is never called.
         */
        private Constant.SERVERS server = Constant.SERVERS.PRODUCTION;

        public Builder() {
        }

        public Builder(@NonNull RegisterApp registerApp) {
            this.context = registerApp.context;
            this.apiToken = registerApp.apiToken;
            this.fcmToken = registerApp.fcmToken;
            this.appId = registerApp.appId;
            this.data = registerApp.data;
            this.responseListener = registerApp.responseListener;
            this.ssoId = registerApp.ssoId;
            this.server = registerApp.server;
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
         * Creates a {@code RegisterApp} from the parameters previously set, which starts the registration.
         */
        @NonNull
        public void build() {
            // The instance is not kept. Its constructor launches registration, and results come
            // back only through the listener.
            new RegisterApp(context,
                    apiToken,
                    fcmToken,
                    appId,
                    data,
                    responseListener,
                    ssoId,
                    server);
        }
    }

    /**
     * Connect to FCM
     */
    private void connectToFCM() {
        // This try covers only the synchronous setup. The token and subscribe callbacks run later
        // and do their own error handling.
        try {
            //Firebase configuration
            String applicationId = getApplicationId(getServer().getValue());
            String apiKey = getApiKey(getServer().getValue());
            String databaseUrl = getDatabaseUrl(getServer().getValue());
            String projectId = getProjectId(getServer().getValue());

            FirebaseOptions firebaseOptions = new FirebaseOptions.Builder()
                    .setApplicationId(applicationId)
                    .setApiKey(apiKey)
                    .setDatabaseUrl(databaseUrl)
                    .setProjectId(projectId)
                    .build();
            // This stored flag decides whether the SDK runs under its own named Firebase app or
            // shares an existing one.
            boolean isSecondary = SharedPreferences.getSecondary(getContext());

            // The named app is reused when present, because initializing a second app under the
            // same name throws IllegalStateException.
            if (isSecondary) {
                //check firebase already installed
                if (!checkFirebaseAppInstallation()) firebaseApp = FirebaseApp.initializeApp(getContext(), firebaseOptions, "POD-NTF-PSH-SDK");
                else firebaseApp = FirebaseApp.getInstance("POD-NTF-PSH-SDK");
            } else {
                // When the host already has Firebase apps, the first one in the list is reused and
                // firebaseOptions is not applied.
                if (FirebaseApp.getApps(getContext()).isEmpty()) {
                    firebaseApp = FirebaseApp.initializeApp(getContext(), firebaseOptions);
                } else {
                    firebaseApp = FirebaseApp.getApps(getContext()).get(0);
                }
            }

            // Messaging is taken from the chosen app, so the token belongs to that app's project.
            FirebaseMessaging firebaseMessaging = firebaseApp.get(FirebaseMessaging.class);

            firebaseMessaging.getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(@NonNull Task<String> task) {
                    try {
                        if (task.isSuccessful()) {
                            String token = task.getResult();

                            JSONObject tokenObject = registerPresenter.checkRegister(getContext());

                            // optLong gives 0 when ssoId is absent, so a missing or non-positive
                            // ssoId leads to topic subscription and server registration. A stored
                            // positive ssoId skips straight to onSuccess with the saved values.
                            if (tokenObject != null && tokenObject.optLong("ssoId") <= 0) {
                                firebaseMessaging.subscribeToTopic(getAppId()).addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        String deviceId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                                        String packageName = getContext().getPackageName();

                                        if (task.isSuccessful()) {
                                            // A non-empty data map selects the overload that
                                            // forwards it. A null map and an empty map both use
                                            // the overload without data.
                                            if (getData() != null && getData().size() > 0) {
                                                // This passes the token just fetched from Firebase,
                                                // not the fcmToken given to the constructor.
                                                registerPresenter.registerToNotification(getApiToken(), token, getAppId(), deviceId, PLATFORM, true, getData(), getSsoId(), packageName, getServer());
                                            } else {
                                                registerPresenter.registerToNotification(getApiToken(), token, getAppId(), deviceId, PLATFORM, true, getSsoId(), packageName, server);
                                            }
                                        } else {
                                            Log.d(TAG, "Exception: " + task.getException().getMessage());
                                            onError(task.getException());
                                        }
                                    }
                                });
                            } else {
                                // A null tokenObject also reaches this branch. The dereference
                                // then throws NullPointerException, which the catch below turns
                                // into onError.
                                String savedToken = tokenObject.optString("token");
                                String fcmToken = tokenObject.optString("fcmToken");
                                Long ssoId = tokenObject.optLong("ssoId");

                                onSuccess(savedToken, fcmToken, ssoId, getAppId());
                            }
                        } else {
                            Log.d(TAG, "Exception: " + task.getException().getMessage());
                            onError(task.getException());
                        }
                    } catch (NullPointerException ex) {
                        // Only NullPointerException is caught inside this callback.
                        Log.d(TAG, "NullPointerException: " + ex.getMessage());
                        onError(ex);
                    }
                }
            });
        } catch (Exception ex) {
            Log.d(TAG, "Exception: " + ex.getMessage());
            onError(ex);
        }
    }

    /**
     * The token is stored before the listener is notified, and only fcmToken is sent to
     * onSubscribe. With a null listener, onError throws, the outer catch calls onError again, and
     * that throws again to the caller.
     */
    @Override
    public void onSuccess(String token, String fcmToken, Long ssoId, String appId) {
        try {
            if (responseListener != null) {
                registerPresenter.saveNotificationToken(getContext(), token, fcmToken, ssoId, appId);

                try {
                    JSONObject params = new JSONObject();

                    params.put("fcmToken", fcmToken);

                    responseListener.onSubscribe(params);
                } catch (Exception ex) {
                    onError(ex);
                }
            } else {
                onError(new Exception("Listener can not be null"));
            }
        } catch (Exception ex) {
            onError(ex);
        }
    }

    /**
     * Needs a listener. Without one, errors are raised as RuntimeException instead of reported.
     */
    @Override
    public void onError(Exception ex) {
        if (responseListener != null) {
            responseListener.onError(ex);
        } else {
            throw new RuntimeException("Listener can not be null");
        }
    }

    /**
     * Checking that the firebase application is installed or not
     */
    private boolean checkFirebaseAppInstallation() {
        // Looks among the apps already initialized for this context for the SDK's app, matching
        // the name exactly.
        boolean isInstall = false;

        List<FirebaseApp> firebaseApps = FirebaseApp.getApps(getContext());

        for (FirebaseApp app : firebaseApps) {
            if (app.getName().equals("POD-NTF-PSH-SDK")) {
                isInstall = true;
                break;
            }
        }

        return isInstall;
    }

    /**
     * These are implemented in the sdk-config library, and each takes the server's integer value.
     */
    private static native String getApiKey(int server);

    private static native String getDatabaseUrl(int server);

    private static native String getProjectId(int server);

    private static native String getApplicationId(int server);

    static {
        // This runs when the class loads, before any constructor, so the native getters are bound
        // before connectToFCM calls them. If the library cannot be loaded, loading the class fails
        // with UnsatisfiedLinkError.
        System.loadLibrary("sdk-config");
    }
}
