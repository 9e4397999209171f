// Stand-in for Firebase Instance ID (the push service, not served in a usable form): the device's push token.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
