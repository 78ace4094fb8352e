/*
 * Checks unsubscription when no token is stored, when no ssoId was given, and when the back end
 * refuses it.
 */
package ir.fennolin.sdk_notif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ir.fennolin.sdk_notif.model.model.SharedPreferences;
import ir.fennolin.sdk_notif.view.PushSdk;

import org.junit.Test;

/** The rules that unsubscription rests on. */
public class UnsubscribeRulesTest extends Harness {

    @Test
    public void withoutAStoredFcmTokenUnsubscribeIsAnError() throws Exception {
        // Without a basePath the registration fails, so no fcmToken is stored and next() takes
        // that onError.
        System.clearProperty("sdk-config.basePath." + PRODUCTION);
        PushSdk pushSdk = builder().build();
        next();

        pushSdk.unsubscribe("user-token");

        assertEquals("onError fcmToken can not be found", next());
    }

    @Test
    public void withoutAnSsoIdTheDeviceIsOnlyClearedLocally() throws Exception {
        PushSdk pushSdk = builder().build();
        next();
        String fcmToken = storedFcmToken();

        pushSdk.unsubscribe("user-token");

        assertEquals("onUnsubscribe", next());
        assertEquals("", storedFcmToken());
        // Without an ssoId the device is cleared locally but stays registered at the back end.
        assertTrue(server.isRegistered(fcmToken, APP_ID));
    }

    @Test
    public void aRefusedUnsubscriptionKeepsTheStoredInfo() throws Exception {
        PushSdk pushSdk = builder().setSsoId(7L).setApiToken("user-token").build();
        next();
        String fcmToken = storedFcmToken();
        PushSdk otherApp = builder().setAppId("other-app").setSsoId(7L).setApiToken("user-token").build();
        next();

        otherApp.unsubscribe("user-token");

        // The back end refuses the unsubscription under other-app, and the token and ssoId stored
        // by the earlier registrations are kept.
        assertEquals("onError Device is not registered", next());
        assertEquals(fcmToken, storedFcmToken());
        assertEquals(7L, SharedPreferences.getInfo(app).getLong("ssoId"));
        assertFalse(fcmToken.isEmpty());
    }
}
