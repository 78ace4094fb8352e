/*
 * Stand-in for the push back end, which no machine here has: a small working server on loopback,
 * on MockWebServer, serving what the SDK sends. push/device/subscribe registers a device
 * (registrationToken, appId) and answers the device token that it issues, or removes the
 * registration when isSubscriptionRequest is false; push/device/status records a status report of
 * a registered device. Point the sdk-config basePath settings at start()'s URL.
 */
package stubs;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class PushServer {

    /** One status report that the server accepted. */
    public record Status(String registrationToken, String messageId, int status) {
    }

    private final MockWebServer server = new MockWebServer();
    /** Device tokens by registrationToken and appId. */
    private final Map<String, String> devices = new ConcurrentHashMap<>();
    private final BlockingQueue<Status> statuses = new LinkedBlockingQueue<>();

    /** Starts the server and returns its base path, which ends with "/". */
    public String start() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer(request);
            }
        });
        server.start();
        return server.url("/").toString();
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }

    public boolean isRegistered(String registrationToken, String appId) {
        return devices.containsKey(registrationToken + "\n" + appId);
    }

    /** The next accepted status report, or null when none comes within ten seconds. */
    public Status takeStatus() throws InterruptedException {
        return statuses.poll(10, TimeUnit.SECONDS);
    }

    private MockResponse answer(RecordedRequest request) {
        try {
            JSONObject body = new JSONObject(request.getBody().readUtf8());
            switch (request.getPath()) {
                case "/push/device/subscribe":
                    return subscribe(body, request.getHeader("apiToken"));
                case "/push/device/status":
                    return status(body);
                default:
                    return new MockResponse().setResponseCode(404);
            }
        } catch (JSONException ex) {
            return error("Malformed request: " + ex.getMessage());
        }
    }

    private MockResponse subscribe(JSONObject body, String apiToken) throws JSONException {
        String registrationToken = body.optString("registrationToken");
        String appId = body.optString("appId");
        if (registrationToken.isEmpty() || appId.isEmpty()) {
            return error("registrationToken and appId are required");
        }
        if (body.has("ssoId") && (apiToken == null || apiToken.isEmpty())) {
            return error("An ssoId needs the apiToken header");
        }
        String key = registrationToken + "\n" + appId;
        if (body.getBoolean("isSubscriptionRequest")) {
            String deviceToken = devices.computeIfAbsent(key, k -> UUID.randomUUID().toString());
            return answer(new JSONObject().put("hasError", false).put("content", deviceToken));
        }
        if (devices.remove(key) == null) {
            return error("Device is not registered");
        }
        return answer(new JSONObject().put("hasError", false));
    }

    private MockResponse status(JSONObject body) throws JSONException {
        String registrationToken = body.optString("registrationToken");
        boolean registered = devices.keySet().stream().anyMatch(key -> key.startsWith(registrationToken + "\n"));
        if (!registered) {
            return error("Unknown registrationToken");
        }
        statuses.add(new Status(registrationToken, body.optString("messageId"), body.getInt("status")));
        return answer(new JSONObject().put("hasError", false));
    }

    private static MockResponse error(String description) {
        try {
            return answer(new JSONObject().put("hasError", true).put("errorDescription", description));
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static MockResponse answer(JSONObject body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
    }
}
