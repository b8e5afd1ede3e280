// Stand-in for the Azure notifications library's manager, which can't be had here: no GCM, no
// network. handleNotifications remembers the handler class in this app's shared preferences, as
// the real one does; deliver plays the push service's part: it hands a message to a new instance
// of that class, or drops it when none was set.
package com.microsoft.windowsazure.notifications;

import android.content.Context;
import android.os.Bundle;

public final class NotificationsManager {
    private static final String PREFS_NAME = "NotificationsManagerStandIn";

    private NotificationsManager() {}

    public static void handleNotifications(Context context, String gcmAppId,
                                           Class<? extends NotificationsHandler> notificationsHandler) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("handler", notificationsHandler.getName()).commit();
    }

    public static void deliver(Context context, Bundle bundle) {
        String handler = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString("handler", null);
        if (handler == null) return;
        try {
            ((NotificationsHandler) Class.forName(handler, true, context.getClassLoader())
                    .getDeclaredConstructor().newInstance()).onReceive(context, bundle);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + handler, e);
        }
    }
}
