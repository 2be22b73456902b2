/*
 * Has no payload; its only content is the id handed to ProtoNotification.
 */
package tardis.cfl.app.notifications;

import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;

public class ShowClientsNotification extends ProtoNotification {

    public static final short NOTIFICATION_ID = 6662;

    public ShowClientsNotification() {
        super(NOTIFICATION_ID);
    }
}
