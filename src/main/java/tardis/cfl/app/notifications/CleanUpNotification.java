/*
 * Carries no data; the id passed to ProtoNotification is all that sets this notification apart.
 */
package tardis.cfl.app.notifications;

import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;

public class CleanUpNotification extends ProtoNotification {

    public static final short NOTIFICATION_ID = 6663;

    public CleanUpNotification() {
        super(NOTIFICATION_ID);
    }
}
