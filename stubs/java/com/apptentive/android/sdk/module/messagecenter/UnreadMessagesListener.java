// Stand-in for Apptentive's unread-messages listener: Apptentive keeps it; whatever plays new
// messages (a test) calls it with the count.
package com.apptentive.android.sdk.module.messagecenter;

public interface UnreadMessagesListener {
    void onUnreadMessageCountChanged(int unreadMessages);
}
