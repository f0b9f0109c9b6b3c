/*
 * Stand-in for Urban Airship's NotificationActionButton: an id, label and icon.
 */
package com.urbanairship.push.notifications;

/**
 * Keeps only id, label, icon and foreground flag; Airship's button also carries remote inputs and
 * extras.
 */
public class NotificationActionButton {

    private final String id;
    private final int label;
    private final int icon;
    private final boolean foreground;

    private NotificationActionButton(Builder b) {
        id = b.id;
        label = b.label;
        icon = b.icon;
        foreground = b.foreground;
    }

    public String getId() { return id; }

    public int getLabel() { return label; }

    public int getIcon() { return icon; }

    public boolean isForegroundAction() { return foreground; }

    public static class Builder {
        private final String id;
        private int label;
        private int icon;
        private boolean foreground;

        public Builder(String id) { this.id = id; }

        public Builder setLabel(int label) { this.label = label; return this; }

        public Builder setIcon(int icon) { this.icon = icon; return this; }

        public Builder setPerformsInForeground(boolean foreground) { this.foreground = foreground; return this; }

        public NotificationActionButton build() { return new NotificationActionButton(this); }
    }
}
