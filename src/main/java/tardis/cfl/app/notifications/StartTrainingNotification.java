/*
 * A notification with no fields, distinguished only by the id passed to its superclass.
 */
package tardis.cfl.app.notifications;

import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;

public class StartTrainingNotification extends ProtoNotification {

    public static final short NOTIFICATION_ID = 6661;

    public StartTrainingNotification() {
        super(NOTIFICATION_ID);
    }

}
