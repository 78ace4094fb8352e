/*
 * Base of the tests: before each one it installs the key store provider, starts the push back end
 * and points the PRODUCTION sdk-config properties at it, and after each one it stops the back end.
 * The listener turns every callback into a string on the heard queue. next() idles the main looper
 * and takes the oldest string, so events not taken stay queued for the following call. builder(),
 * register() and show() give the common ways to build PushSdk and post a push, and send() fires a
 * notification's intent and runs what it posted.
 */
package ir.fennolin.sdk_notif;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Color;
import android.os.Looper;

import ir.fennolin.sdk_notif.model.ColorSetting;
import ir.fennolin.sdk_notif.model.LightSetting;
import ir.fennolin.sdk_notif.model.model.Constant;
import ir.fennolin.sdk_notif.model.model.SharedPreferences;
import ir.fennolin.sdk_notif.presenter.ResponseListener;
import ir.fennolin.sdk_notif.view.NotificationHelper;
import ir.fennolin.sdk_notif.view.PushSdk;

import java.security.Security;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AndroidKeyStoreProvider;
import stubs.PushServer;

/**
 * What every test shares: the device key store, the push back end with the sdk-config settings
 * of PRODUCTION pointing at it, and a listener that records what it hears.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {

    static final String APP_ID = "shop-app";
    static final int PRODUCTION = Constant.SERVERS.PRODUCTION.getValue();

    final PushServer server = new PushServer();
    final BlockingQueue<String> heard = new LinkedBlockingQueue<>();
    final ResponseListener listener = new ResponseListener() {
        @Override
        public void onSubscribe(JSONObject response) {
            // optString gives an empty string when the response has no fcmToken, so such a
            // response is heard as "onSubscribe " with nothing after it.
            heard.add("onSubscribe " + response.optString("fcmToken"));
        }

        @Override
        public void onUnsubscribe() {
            heard.add("onUnsubscribe");
        }

        @Override
        public void onError(Exception error) {
            heard.add("onError " + error.getMessage());
        }
    };
    Application app;

    @Before
    public void setUpDevice() throws Exception {
        // Security.addProvider adds nothing when a provider with this name is already installed,
        // so within one JVM the first instance added stays in use.
        Security.addProvider(new AndroidKeyStoreProvider());
        app = RuntimeEnvironment.getApplication();
        // JUnit runs this before a subclass's own @Before, so a subclass can repoint PRODUCTION
        // afterwards, as RegisterRulesTest does.
        configure(PRODUCTION, server.start());
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /**
     * System properties outlive the test, so a server number configured or cleared here stays that
     * way until it is set again; only PRODUCTION is reset before each test.
     */
    static void configure(int server, String basePath) {
        System.setProperty("sdk-config.basePath." + server, basePath);
        System.setProperty("sdk-config.applicationId." + server, "1:5000:android:shop");
        System.setProperty("sdk-config.apiKey." + server, "shop-api-key");
        System.setProperty("sdk-config.projectId." + server, "shop-project");
    }

    PushSdk.Builder builder() {
        return new PushSdk.Builder().setContext(app).setAppId(APP_ID).setResponseListener(listener);
    }

    /** Builds PushSdk, runs the Firebase callbacks and returns what the listener heard first. */
    String register(PushSdk.Builder builder) throws Exception {
        builder.build();
        return next();
    }

    String next() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // Ten seconds bounds the wait; a null here fails the test through assertNotNull.
        String event = heard.poll(10, TimeUnit.SECONDS);
        assertNotNull("the listener heard nothing", event);
        return event;
    }

    String storedFcmToken() {
        // Reads the SDK's own stored info, not Android's SharedPreferences; an absent token reads
        // as an empty string.
        return SharedPreferences.getInfo(app).optString("fcmToken");
    }

    Notification show(Context context, String icon, String clickActionType, String clickAction) throws Exception {
        return show(context, icon, "", clickActionType, clickAction);
    }

    /** Shows a push as the only notification and returns it. */
    Notification show(Context context, String icon, String image, String clickActionType, String clickAction) throws Exception {
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing first makes get(0) below this push, whatever earlier calls posted.
        notificationManager.cancelAll();
        new NotificationHelper.Builder()
                .setContext(context)
                .setData(new JSONObject().put("orderId", "1001"))
                .setTitle("<b>Your order</b>")
                .setBody("Order <i>1001</i> is on its way")
                .setIcon(icon)
                .setImage(image)
                .setSound("")
                .setColor(Color.BLUE)
                .setLightSetting(new LightSetting(new ColorSetting(255, 0, 255, 0), 500, 1000))
                .setMessageId("message-1")
                .setClickActionType(clickActionType)
                .setClickAction(clickAction)
                .build();
        return shadowOf(notificationManager).getAllNotifications().get(0);
    }

    void send(PendingIntent intent) throws Exception {
        intent.send();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
