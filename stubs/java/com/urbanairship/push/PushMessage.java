/*
 * Stand-in for Urban Airship's PushMessage: a push payload as a Bundle.
 */
package com.urbanairship.push;

import android.os.Bundle;

public class PushMessage {

    public static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";
    public static final String EXTRA_STYLE = "com.urbanairship.style";
    public static final String EXTRA_INTERACTIVE_TYPE = "com.urbanairship.interactive_type";

    private final Bundle pushBundle;

    public PushMessage(Bundle pushBundle) {
        this.pushBundle = pushBundle;
    }

    public Bundle getPushBundle() {
        return pushBundle;
    }

    public String getAlert() {
        return pushBundle.getString(EXTRA_ALERT);
    }

    public String getStylePayload() {
        return pushBundle.getString(EXTRA_STYLE);
    }

    public String getInteractiveNotificationType() {
        return pushBundle.getString(EXTRA_INTERACTIVE_TYPE);
    }
}
