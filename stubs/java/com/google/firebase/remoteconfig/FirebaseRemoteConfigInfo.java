/*
 * Stand-in for Firebase Remote Config's FirebaseRemoteConfigInfo
 * (com.google.firebase.remoteconfig), which no registry serves: what
 * FirebaseRemoteConfig.getInfo() returns.
 */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigInfo {

    private final FirebaseRemoteConfigSettings configSettings;

    FirebaseRemoteConfigInfo(FirebaseRemoteConfigSettings configSettings) {
        this.configSettings = configSettings;
    }

    public FirebaseRemoteConfigSettings getConfigSettings() {
        return configSettings;
    }
}
