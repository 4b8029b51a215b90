package se.renratec.taxi.exception;

/**
 * Exception to indicate that an order which is being tracked is no longer valid, for whatever
 * reason.
 */
public class TrackOrderException extends OrderException {
    private static final long serialVersionUID = 7355763868207598193L;

    public TrackOrderException() {
        super();
    }

    public TrackOrderException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public TrackOrderException(String detailMessage) {
        super(detailMessage);
    }

    public TrackOrderException(Throwable throwable) {
        super(throwable);
    }

}
