// Stand-in for the Azure notifications library's handler base class (the library can't be had
// here). NotificationsManager.deliver hands a push message to a subclass.
package com.microsoft.windowsazure.notifications;

import android.content.Context;
import android.os.Bundle;

public class NotificationsHandler {
    public NotificationsHandler() {}

    public void onReceive(Context context, Bundle bundle) {}
}
