/*
 * Checked exception at the root of the order exceptions, such as OrderWindowClosedException and
 * TrackOrderException; each constructor only passes its message and cause to Exception.
 */
package se.renratec.taxi.exception;

/**
 * Exception base class of all order-related exceptions.
 */
public class OrderException extends Exception {
    private static final long serialVersionUID = -286594118009526734L;

    public OrderException() {
        super();
    }

    public OrderException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public OrderException(String detailMessage) {
        super(detailMessage);
    }

    public OrderException(Throwable throwable) {
        super(throwable);
    }

}
