/*
 * Holds no fields; receivers can tell it apart from other notifications only by its id.
 */
package tardis.cfl.app.notifications;

import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;

public class ProceedToNextRoundNotification extends ProtoNotification {

    public static final short NOTIFICATION_ID = 6666;

    public ProceedToNextRoundNotification() {
        super(NOTIFICATION_ID);
    }

}
