// Stand-in for the Babel framework (not served by any registry).
package pt.unl.fct.di.novasys.babel.exceptions;

public class ProtocolAlreadyExistsException extends Exception {
    public ProtocolAlreadyExistsException(String message) {
        super(message);
    }
}
