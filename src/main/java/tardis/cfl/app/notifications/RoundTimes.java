/*
 * A notification carrying a single round number, fixed at construction and read back through
 * getRound.
 */
package tardis.cfl.app.notifications;

import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;

public class RoundTimes extends ProtoNotification {

    public final static short NOTIFICATION_ID = 6671;
    private final int round;
    

    public RoundTimes(int round) {
        super(NOTIFICATION_ID);
        this.round = round;
    }


    public int getRound() {
        return round;
    }
}
