package se.renratec.taxi.exception;

/**
 * Exception to indicate that the order window is closed and therefore an order cannot be placed right now
 */
public class OrderWindowClosedException extends OrderException {
    private static final long serialVersionUID = -3144871636702361276L;

    public OrderWindowClosedException() {
        super();
    }

    public OrderWindowClosedException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public OrderWindowClosedException(String detailMessage) {
        super(detailMessage);
    }

    public OrderWindowClosedException(Throwable throwable) {
        super(throwable);
    }

}
