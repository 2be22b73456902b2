/*
 * A field-less notification that is identified solely by its id.
 */
package tardis.cfl.app.notifications;

import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;

public class ShowNodeStats extends ProtoNotification {

    public final static short NOTIFICATION_ID = 6670;

    public ShowNodeStats() {
        super(NOTIFICATION_ID);
    }
    
}
