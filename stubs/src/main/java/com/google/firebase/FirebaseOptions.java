/*
 * Stand-in for the Firebase client's FirebaseOptions, which needs Google's servers and Play
 * services that no machine here has. It holds only what RegisterApp sets, and refuses options
 * that lack an application id, an API key or a project id.
 */
package com.google.firebase;

public final class FirebaseOptions {

    private final String applicationId;
    private final String apiKey;
    private final String databaseUrl;
    private final String projectId;

    private FirebaseOptions(String applicationId, String apiKey, String databaseUrl, String projectId) {
        this.applicationId = applicationId;
        this.apiKey = apiKey;
        this.databaseUrl = databaseUrl;
        this.projectId = projectId;
    }

    public static final class Builder {
        private String applicationId;
        private String apiKey;
        private String databaseUrl;
        private String projectId;

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder setDatabaseUrl(String databaseUrl) {
            this.databaseUrl = databaseUrl;
            return this;
        }

        public Builder setProjectId(String projectId) {
            this.projectId = projectId;
            return this;
        }

        public FirebaseOptions build() {
            if (isEmpty(applicationId) || isEmpty(apiKey) || isEmpty(projectId)) {
                throw new IllegalStateException("FirebaseOptions need an application id, an API key and a project id");
            }
            return new FirebaseOptions(applicationId, apiKey, databaseUrl, projectId);
        }

        private static boolean isEmpty(String value) {
            return value == null || value.isEmpty();
        }
    }
}
