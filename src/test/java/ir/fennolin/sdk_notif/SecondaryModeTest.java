/*
 * In secondary mode the SDK registers through its own named FirebaseApp; the test checks that its
 * topic is added to and removed from that app's messaging.
 */
package ir.fennolin.sdk_notif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import ir.fennolin.sdk_notif.view.PushSdk;

import org.junit.Test;

/** Secondary mode in a host app without a default Firebase app (this JVM never makes one). */
public class SecondaryModeTest extends Harness {

    @Test
    public void theTopicIsAddedToAndRemovedFromTheSdksOwnApp() throws Exception {
        PushSdk pushSdk = builder().setSecondary(true).setSsoId(7L).setApiToken("user-token").build();
        String event = next();

        assertEquals("onSubscribe " + storedFcmToken(), event);
        FirebaseApp sdkApp = FirebaseApp.getInstance("POD-NTF-PSH-SDK");
        // One app in all shows that only the SDK's named app exists and no default app was made.
        assertEquals(1, FirebaseApp.getApps(app).size());
        assertTrue(sdkApp.get(FirebaseMessaging.class).getTopics().contains(APP_ID));

        pushSdk.unsubscribe("user-token");

        assertEquals("onUnsubscribe", next());
        assertFalse(sdkApp.get(FirebaseMessaging.class).getTopics().contains(APP_ID));
    }
}
