/*
 * Checks the rules of registration against a MockWebServer instead of the push back end; each test
 * queues the server's answers in advance. The canned server is started and set as the PRODUCTION
 * basePath after Harness's setup. It answers requests in the order their responses were queued,
 * and sent() and takeRequest read back what the SDK posted.
 */
package ir.fennolin.sdk_notif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import ir.fennolin.sdk_notif.model.model.Constant;
import ir.fennolin.sdk_notif.view.PushSdk;

import java.util.HashMap;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The rules that registration rests on, against canned back-end answers. */
public class RegisterRulesTest extends Harness {

    private final MockWebServer canned = new MockWebServer();

    @Before
    public void useCannedAnswers() throws Exception {
        canned.start();
        // Runs after Harness.setUpDevice, so it replaces the basePath that the push back end was
        // given.
        configure(PRODUCTION, canned.url("/").toString());
    }

    @After
    public void stopCanned() throws Exception {
        canned.shutdown();
    }

    private void answer(String body) {
        canned.enqueue(new MockResponse().setBody(body));
    }

    private JSONObject sent() throws Exception {
        // takeRequest blocks until the SDK has sent a request, and hands the requests back in the
        // order they came.
        RecordedRequest request = canned.takeRequest();
        assertEquals("/push/device/subscribe", request.getPath());
        return new JSONObject(request.getBody().readUtf8());
    }

    private static HashMap<String, String> data(String... pairs) {
        HashMap<String, String> data = new HashMap<>();
        // Takes the arguments in pairs, key then value; an odd count fails at pairs[i + 1], and no
        // arguments give an empty map.
        for (int i = 0; i < pairs.length; i += 2) {
            data.put(pairs[i], pairs[i + 1]);
        }
        return data;
    }

    @Test
    public void backEndErrorsReachOnError() throws Exception {
        answer("{\"hasError\":true,\"errorCode\":21,\"errorDescription\":\"App is not active\"}");
        assertEquals("onError App is not active", register(builder()));

        canned.enqueue(new MockResponse().setResponseCode(503).setStatus("HTTP/1.1 503 Unavailable"));
        // For an HTTP failure the error message is the reason in the status line, Unavailable
        // here; neither failure leaves a token stored.
        assertEquals("onError Unavailable", register(builder()));
        assertEquals("", storedFcmToken());
    }

    @Test
    public void errorCode178IsSuccessWithOrWithoutData() throws Exception {
        String alreadySubscribed = "{\"hasError\":true,\"errorCode\":178,\"errorDescription\":\"Already subscribed\",\"content\":\"device-1\"}";
        answer(alreadySubscribed);
        // Error code 178 with hasError true is still heard as a subscription.
        assertTrue(register(builder()).startsWith("onSubscribe "));

        answer(alreadySubscribed);
        assertTrue(register(builder().setData(data("plan", "gold"))).startsWith("onSubscribe "));
    }

    @Test
    public void anSsoIdGoesWithTheApiTokenHeaderAndNoneWithout() throws Exception {
        answer("{\"hasError\":false,\"content\":\"device-1\"}");
        register(builder().setApiToken("user-token"));
        RecordedRequest request = canned.takeRequest();
        assertEquals(null, request.getHeader("apiToken"));
        // An apiToken set without an ssoId is neither sent as a header nor adds ssoId to the body.
        assertFalse(new JSONObject(request.getBody().readUtf8()).has("ssoId"));

        answer("{\"hasError\":false,\"content\":\"device-1\"}");
        register(builder().setSsoId(7L).setApiToken("user-token"));
        request = canned.takeRequest();
        assertEquals("user-token", request.getHeader("apiToken"));
        assertEquals(7L, new JSONObject(request.getBody().readUtf8()).getLong("ssoId"));
    }

    @Test
    public void dataIsSentOnlyWhenTheMapIsNotEmpty() throws Exception {
        answer("{\"hasError\":false,\"content\":\"device-1\"}");
        register(builder().setData(data()));
        // An empty map sends no data key at all.
        assertFalse(sent().has("data"));

        answer("{\"hasError\":false,\"content\":\"device-1\"}");
        register(builder().setData(data("plan", "gold")));
        assertEquals("gold", sent().getJSONObject("data").getString("plan"));
    }

    @Test
    public void aStoredSsoIdAnswersFromStorageWithoutTheBackEnd() throws Exception {
        answer("{\"hasError\":false,\"content\":\"device-1\"}");
        String first = register(builder().setSsoId(7L).setApiToken("user-token"));

        assertEquals(first, register(builder().setSsoId(7L).setApiToken("user-token")));
        // The second build with the same stored ssoId gives the same event, while the canned
        // server saw only one request.
        assertEquals(1, canned.getRequestCount());
    }

    @Test
    public void missingSdkConfigSettingsEndInOnError() throws Exception {
        int local = Constant.SERVERS.LOCAL.getValue();
        // LOCAL was never configured, so building for it ends in onError.
        assertTrue(register(builder().setServer(Constant.SERVERS.LOCAL)).startsWith("onError "));

        configure(local, "unused");
        // Every other LOCAL setting is present, so the missing basePath alone causes the second
        // onError; these properties stay set after this test.
        System.clearProperty("sdk-config.basePath." + local);
        assertTrue(register(builder().setServer(Constant.SERVERS.LOCAL)).startsWith("onError "));
        assertEquals(0, canned.getRequestCount());
    }

    @Test
    public void aBuilderFromAnInstanceRegistersWithItsContextAndServer() throws Exception {
        configure(Constant.SERVERS.SANDBOX.getValue(), canned.url("/").toString());
        // With PRODUCTION's basePath cleared, a registration that used PRODUCTION instead of
        // SANDBOX would fail, so two requests show that both builds used SANDBOX.
        System.clearProperty("sdk-config.basePath." + PRODUCTION);
        answer("{\"hasError\":false,\"content\":\"device-1\"}");
        answer("{\"hasError\":false,\"content\":\"device-1\"}");
        PushSdk first = builder().setServer(Constant.SERVERS.SANDBOX).build();
        assertTrue(next().startsWith("onSubscribe "));

        // A builder made from an instance registers again with that instance's context and server.
        new PushSdk.Builder(first).build();
        assertTrue(next().startsWith("onSubscribe "));
        assertEquals(2, canned.getRequestCount());
    }

    @Test
    public void anSsoIdWithoutAnApiTokenIsRefused() {
        // The refusal is thrown by build() itself rather than reported through onError.
        RuntimeException refused = assertThrows(RuntimeException.class, () -> builder().setSsoId(7L).build());
        assertEquals("When use ssoId we need to ApiToken,please use setApiToken() method and set ApiToken", refused.getMessage());
    }
}
