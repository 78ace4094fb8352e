/*
 * Stand-in for the Firebase client's FirebaseApp, which needs Google's servers and Play services
 * that no machine here has. It keeps the apps of this process by name, in the order made, each
 * with its own FirebaseMessaging.
 */
package com.google.firebase;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps apps in a static map by name, each with one FirebaseMessaging; initializeApp ignores its
 * context and options, unlike Firebase, which keeps the options for the app, and get throws for
 * any class but FirebaseMessaging.
 */
public class FirebaseApp {

    public static final String DEFAULT_APP_NAME = "[DEFAULT]";

    private static final Map<String, FirebaseApp> APPS = new LinkedHashMap<>();

    private final String name;
    private final FirebaseMessaging messaging = new FirebaseMessaging();

    private FirebaseApp(String name) {
        this.name = name;
    }

    public static FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        return initializeApp(context, options, DEFAULT_APP_NAME);
    }

    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options, String name) {
        if (APPS.containsKey(name)) {
            throw new IllegalStateException("FirebaseApp name " + name + " already exists!");
        }
        FirebaseApp app = new FirebaseApp(name);
        APPS.put(name, app);
        return app;
    }

    public static synchronized FirebaseApp getInstance(String name) {
        FirebaseApp app = APPS.get(name);
        if (app == null) {
            throw new IllegalStateException("FirebaseApp with name " + name + " doesn't exist.");
        }
        return app;
    }

    public static synchronized List<FirebaseApp> getApps(Context context) {
        return new ArrayList<>(APPS.values());
    }

    public String getName() {
        return name;
    }

    public <T> T get(Class<T> component) {
        if (component != FirebaseMessaging.class) {
            throw new IllegalArgumentException("No component " + component.getName());
        }
        return component.cast(messaging);
    }
}
