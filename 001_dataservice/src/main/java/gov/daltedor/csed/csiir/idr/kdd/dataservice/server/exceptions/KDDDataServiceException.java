package gov.daltedor.csed.csiir.idr.kdd.dataservice.server.exceptions;

/**
 * The root KDDDataService exception.
 */
public class KDDDataServiceException extends Exception {
    /** The unique identifier for this class version. */
    private static final long serialVersionUID = 7356115320454605943L;

    /**
     * Initialize this new instance.
     */
    public KDDDataServiceException() {
        // the super constructor to be invoked
    }

    /**
     * Initialize this new instance.
     * 
     * @param message
     *        the reason
     */
    public KDDDataServiceException(final String message) {
        // Cause stays unset here, so it can still be attached once later through initCause.
        super(message);
    }

    /**
     * Initialize this new instance.
     * 
     * @param message
     *        the reason
     * @param throwable
     *        the parent exception
     */
    public KDDDataServiceException(final String message, final Throwable throwable) {
        // Keeps the cause so its stack trace is printed under this one's; prefer this form
        // whenever an underlying failure is being wrapped.
        super(message, throwable);
    }

    /**
     * Initialize this new instance.
     * 
     * @param throwable
     *        the cause of the exception
     */
    public KDDDataServiceException(final Throwable throwable) {
        // With only a cause, Throwable takes the cause's toString() as this exception's message,
        // or null if the cause is null.
        super(throwable);
    }
}
