/*
 * Stand-in for the Firebase client's FirebaseMessaging, which needs Google's servers and Play
 * services that no machine here has. Each app's messaging issues one random token and keeps the
 * topics that the device is subscribed to; its tasks come from the real play-services-tasks.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

public class FirebaseMessaging {

    private static final Pattern TOPIC = Pattern.compile("[a-zA-Z0-9-_.~%]+");

    private final Set<String> topics = Collections.synchronizedSet(new LinkedHashSet<>());
    private String token;

    public static FirebaseMessaging getInstance() {
        return FirebaseApp.getInstance(FirebaseApp.DEFAULT_APP_NAME).get(FirebaseMessaging.class);
    }

    public synchronized Task<String> getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return Tasks.forResult(token);
    }

    public Task<Void> subscribeToTopic(String topic) {
        if (!isValid(topic)) {
            return invalid(topic);
        }
        topics.add(topic);
        return Tasks.forResult(null);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        if (!isValid(topic)) {
            return invalid(topic);
        }
        topics.remove(topic);
        return Tasks.forResult(null);
    }

    /**
     * The topics that this app's device is subscribed to.
     */
    public Set<String> getTopics() {
        return Collections.unmodifiableSet(topics);
    }

    private static boolean isValid(String topic) {
        return topic != null && TOPIC.matcher(topic).matches();
    }

    private static Task<Void> invalid(String topic) {
        return Tasks.forException(new IllegalArgumentException("Invalid topic name: " + topic));
    }
}
