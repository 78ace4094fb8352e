/*
 * Unsubscribes a device. Each unsubscribe overload builds the same JSON body as registration and
 * posts it asynchronously to the same subscribe endpoint for the chosen server. On a reply without
 * hasError, it clears the stored token, FCM token and SSO id before calling onSuccess. The URL and
 * headers match registration, so only the body fields passed in, such as isSubscriptionRequest,
 * differ between the two. Unlike registration, no error code counts as success, and the callbacks
 * arrive on OkHttp's worker thread.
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

public class UnsubscribePresenterImpl implements UnsubscribeContract.UnsubscribePresenter {

    static {
        // Loads the library behind getBasePath on first use of the class; loading it again after
        // RegisterPresenterImpl has done so has no further effect.
        System.loadLibrary("sdk-config");
    }

    /**
     * Receives each outcome; if onSuccess throws in the response handler, the catch there also
     * passes that exception to onError.
     */
    private UnsubscribeContract.UnsubscribeView view;

    public UnsubscribePresenterImpl(UnsubscribeContract.UnsubscribeView view) {
        this.view = view;
    }

    /**
     * The response callback keeps context and uses it on the worker thread to clear the stored
     * tokens; as in registration, a non-null ssoId is added to the body and apiToken is sent as a
     * header, while a null one leaves apiToken unused.
     */
    @Override
    public void unsubscribe(Context context, String apiToken, String fcmToken, String appId, String deviceId,
                            String platForm,
                            boolean isSubscriptionRequest,
                            Long ssoId,
                            String packageName, Constant.SERVERS server) {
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

            // A new client is built for each call, so nothing is shared between requests.
            OkHttpClient client = new OkHttpClient().newBuilder().build();
            Request request;

            if (ssoId != null) {
                params.put("ssoId", ssoId);
                RequestBody body = RequestBody.create(JSON, params.toString());
                // Same URL as registration, the native base path plus "push/device/subscribe"; a
                // null server throws here and is reported through the outer catch on the caller's
                // thread.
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

            // enqueue returns at once; the callbacks below run later on an OkHttp dispatcher
            // thread.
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
                            // Any hasError true is a failure here, error code 178 included, and
                            // the stored data is then left as it was.
                            if (hasError) {
                                String errorDescription = bodyObject.optString("errorDescription");
                                view.onError(new Exception(errorDescription));
                            } else {
                                // Clearing runs before onSuccess, so the view already sees the
                                // token, FCM token and SSO id reset; appId and the other saved
                                // settings remain.
                                SharedPreferences.clearInfo(context);
                                view.onSuccess();
                            }
                        } else {
                            // Non-2xx replies are closed unread and reported with the HTTP reason
                            // phrase, which may be empty.
                            response.close();
                            view.onError(new RuntimeException(response.message()));
                        }
                    } catch (Exception ex) {
                        view.onError(ex);
                    }
                }
            });

        } catch (Exception ex) {
            // Failures while building the request are reported synchronously on the calling
            // thread.
            view.onError(ex);
        }
    }

    /**
     * Same flow as the overload above, with the data map added to the body as a nested JSON
     * object.
     */
    @Override
    public void unsubscribe(Context context, String apiToken,
                            String fcmToken, String appId, String deviceId,
                            String platForm,
                            boolean isSubscriptionRequest,
                            HashMap<String, String> data,
                            Long ssoId,
                            String packageName,
                            Constant.SERVERS server) {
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
                            if (hasError) {
                                String errorDescription = bodyObject.optString("errorDescription");
                                view.onError(new Exception(errorDescription));
                            } else {
                                // Same order as the first overload: local data is reset before the
                                // view hears of success.
                                SharedPreferences.clearInfo(context);
                                view.onSuccess();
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

    @Override
    public JSONObject checkRegister(Context context) {
        // Returns the stored registration data, or null when the encrypted store fails; after a
        // successful unsubscribe its token reads as "".
        return SharedPreferences.getInfo(context);
    }

    /**
     * Same native lookup as in RegisterPresenterImpl, bound to this class.
     */
    private static native String getBasePath(int server);
}
