/*
 * A data-free notification whose only content is the id given to its superclass.
 */
package tardis.cfl.app.notifications;

import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;

public class ContinueTrainingNotification extends ProtoNotification {

    public static final short NOTIFICATION_ID = 6665;

    public ContinueTrainingNotification() {
        super(NOTIFICATION_ID);
    }

}
