/*
 * Carries nothing but its notification id, which is set in the constructor.
 */
package tardis.cfl.app.notifications;

import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;

public class ShowHelpersNotification extends ProtoNotification {


    public final static short NOTIFICATION_ID = 6672;

    public ShowHelpersNotification() {
        super(NOTIFICATION_ID);
    }

}
