/*
 * Registers a device for push notifications. Either registerToNotification overload builds a JSON
 * body, posts it asynchronously with OkHttp to the native base path for the chosen server plus the
 * subscribe endpoint, and turns the JSON reply into a RegisterView callback. The reply is read as
 * an envelope with hasError, errorCode, errorDescription and content, and error code 178 still
 * counts as success. Nothing is saved on success; saveNotificationToken and checkRegister are
 * separate calls into the encrypted store. Network callbacks arrive on OkHttp's worker thread, not
 * on the caller's.
 */
package ir.fennolin.sdk_notif.presenter.register;

import android.content.Context;
import android.util.Log;

import ir.fennolin.sdk_notif.model.model.Constant;
import ir.fennolin.sdk_notif.model.model.SharedPreferences;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONObject;

public class RegisterPresenterImpl implements RegisterContract.RegisterPresenter {

    static {
        // Loads the native library that implements getBasePath when the class is first
        // initialised; if the library is missing, that first use fails with UnsatisfiedLinkError
        // and no request is sent.
        System.loadLibrary("sdk-config");
    }

    /**
     * Receives every outcome; if onSuccess itself throws inside the response handler, the catch
     * there passes that exception to onError as well.
     */
    private RegisterContract.RegisterView view;

    public RegisterPresenterImpl(RegisterContract.RegisterView view) {
        this.view = view;
    }

    /**
     * ssoId decides the request shape: with an id, the id is added to the body and apiToken is
     * sent as a header; without one, apiToken is not used at all.
     */
    @Override
    public void registerToNotification(String apiToken, String fcmToken, String appId, String deviceId, String platForm,
                                       boolean isSubscriptionRequest, Long ssoId, String packageName, Constant.SERVERS server) {
        try {
            JSONObject params = new JSONObject();
            params.put("registrationToken", fcmToken);
            params.put("appId", appId);
            params.put("platform", platForm);
            params.put("isSubscriptionRequest", isSubscriptionRequest);
            params.put("deviceId", deviceId);
            params.put("packageName", packageName);

            MediaType JSON = MediaType.parse("application/json; charset=utf-8");

            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
                @Override
                public void log(String message) {
                    Log.d("OkHttp: ", message);
                }
            });
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

            // A new client is built for each call, so no connection pool or settings are shared
            // between registrations.
            OkHttpClient client = new OkHttpClient().newBuilder().build();
            Request request;

            if (ssoId != null) {
                params.put("ssoId", ssoId);
                RequestBody body = RequestBody.create(JSON, params.toString());
                // The URL is getBasePath(server.getValue()) followed directly by
                // "push/device/subscribe", and SANDBOX, for example, passes 2; a null server
                // throws here and the outer catch reports it on the caller's thread.
                request = new Request.Builder()
                        .url(getBasePath(server.getValue()) + Constant.SUBSCRIBE_USER)
                        .header("content-type", "application/json")
                        .header("apiToken", apiToken)
                        .post(body)
                        .build();
            } else {
                RequestBody body = RequestBody.create(JSON, params.toString());
                request = new Request.Builder()
                        .url(getBasePath(server.getValue()) + Constant.SUBSCRIBE_USER)
                        .header("content-type", "application/json")
                        .post(body)
                        .build();
            }

            // enqueue returns at once; exactly one of onFailure or onResponse runs later on an
            // OkHttp dispatcher thread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Connection, timeout and cancellation failures arrive here with no response.
                    view.onError(e);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        // Only 2xx status codes count, and the JSON envelope is checked only for
                        // those.
                        if (response.isSuccessful()) {
                            // The body is read once into a string; a body that is not JSON throws
                            // JSONException, which the catch below reports through onError.
                            JSONObject bodyObject = new JSONObject(response.body().string());

                            // A missing hasError counts as false, so a body without it is treated
                            // as success, and error code 178 is a successful registration too.
                            boolean hasError = bodyObject.optBoolean("hasError");
                            int errorCode = bodyObject.optInt("errorCode");
                            if (hasError && errorCode != 178) {
                                String errorDescription = bodyObject.optString("errorDescription");
                                view.onError(new Exception(errorDescription));
                            } else {
                                // For example {"hasError":true,"errorCode":178,"content":"abc"}
                                // reaches this branch and calls onSuccess("abc", ...); a missing
                                // content field yields an empty token.
                                String token = bodyObject.optString("content");
                                view.onSuccess(token, fcmToken, ssoId, appId);
                            }
                        } else {
                            // The body is closed without being read; message() is the HTTP reason
                            // phrase, which can be empty, so the RuntimeException may carry no
                            // text.
                            response.close();
                            view.onError(new RuntimeException(response.message()));
                        }
                    } catch (Exception ex) {
                        view.onError(ex);
                    }
                }
            });

        } catch (Exception ex) {
            // Errors while building the body or the request, such as a failed native lookup, are
            // reported synchronously on the calling thread.
            view.onError(ex);
        }
    }

    /**
     * Same request and reply handling as the overload above, with the data map added to the body
     * as a nested JSON object of string values.
     */
    @Override
    public void registerToNotification(String apiToken, String fcmToken, String appId, String deviceId, String platForm,
                                       boolean isSubscriptionRequest, HashMap<String, String> data, Long ssoId, String packageName, Constant.SERVERS server) {
        try {

            JSONObject params = new JSONObject();
            params.put("registrationToken", fcmToken);
            params.put("appId", appId);
            params.put("platform", platForm);
            params.put("isSubscriptionRequest", isSubscriptionRequest);
            params.put("data", new JSONObject(data));
            params.put("deviceId", deviceId);
            params.put("packageName", packageName);

            MediaType JSON = MediaType.parse("application/json; charset=utf-8");

            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
                @Override
                public void log(String message) {
                    Log.d("OkHttp: ", message);
                }
            });
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

            OkHttpClient client = new OkHttpClient().newBuilder().build();
            Request request;

            if (ssoId != null) {
                params.put("ssoId", ssoId);
                RequestBody body = RequestBody.create(JSON, params.toString());
                request = new Request.Builder()
                        .url(getBasePath(server.getValue()) + Constant.SUBSCRIBE_USER)
                        .header("content-type", "application/json")
                        .header("apiToken", apiToken)
                        .post(body)
                        .build();
            } else {
                RequestBody body = RequestBody.create(JSON, params.toString());
                request = new Request.Builder()
                        .url(getBasePath(server.getValue()) + Constant.SUBSCRIBE_USER)
                        .header("content-type", "application/json")
                        .post(body)
                        .build();
            }

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    view.onError(e);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        if (response.isSuccessful()) {
                            JSONObject bodyObject = new JSONObject(response.body().string());

                            boolean hasError = bodyObject.optBoolean("hasError");
                            int errorCode = bodyObject.optInt("errorCode");
                            // This nested form makes the same decision as hasError && errorCode !=
                            // 178 in the first overload.
                            if (hasError) {
                                // error code 178 is still treated as a successful registration
                                if (errorCode == 178) {
                                    String token = bodyObject.optString("content");
                                    view.onSuccess(token, fcmToken, ssoId, appId);
                                } else {
                                    String errorDescription = bodyObject.optString("errorDescription");
                                    view.onError(new Exception(errorDescription));
                                }
                            } else {
                                String token = bodyObject.optString("content");
                                view.onSuccess(token, fcmToken, ssoId, appId);
                            }
                        } else {
                            response.close();
                            view.onError(new RuntimeException(response.message()));
                        }
                    } catch (Exception ex) {
                        view.onError(ex);
                    }
                }
            });

        } catch (Exception ex) {
            view.onError(ex);
        }
    }

    /**
     * Delegates to SharedPreferences.saveInfo; its parameters follow the order in which
     * RegisterView.onSuccess delivers them, and a null ssoId is stored as 0.
     */
    @Override
    public void saveNotificationToken(Context context, String token, String fcmToken, Long ssoId, String appId) {
        SharedPreferences.saveInfo(context, token, fcmToken, ssoId, appId);
    }

    @Override
    public JSONObject checkRegister(Context context) {
        // Returns null when the encrypted store cannot be opened.
        return SharedPreferences.getInfo(context);
    }

    /**
     * Implemented in the sdk-config library; it takes a SERVERS value from 1 to 3, and its result
     * is joined to the endpoint path with no separator added.
     */
    private static native String getBasePath(int server);
}
