/*
 * Stand-in for Urban Airship's NotificationActionButtonGroup: the buttons of one interactive type.
 */
package com.urbanairship.push.notifications;

import java.util.ArrayList;
import java.util.List;

public class NotificationActionButtonGroup {

    private final List<NotificationActionButton> buttons;

    private NotificationActionButtonGroup(List<NotificationActionButton> buttons) {
        this.buttons = buttons;
    }

    public List<NotificationActionButton> getNotificationActionButtons() {
        return buttons;
    }

    public static class Builder {
        private final List<NotificationActionButton> buttons = new ArrayList<>();

        public Builder addNotificationActionButton(NotificationActionButton button) {
            buttons.add(button);
            return this;
        }

        public NotificationActionButtonGroup build() {
            return new NotificationActionButtonGroup(buttons);
        }
    }
}
