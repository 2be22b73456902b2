// Stand-in for the Babel framework (not served by any registry).
package pt.unl.fct.di.novasys.babel.exceptions;

public class HandlerRegistrationException extends Exception {
    public HandlerRegistrationException(String message) {
        super(message);
    }
}
