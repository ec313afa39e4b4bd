/*
 * Checked exception the data service client throws once shut down, or when a synchronous call or
 * request setup fails.
 */
package gov.daltedor.csed.csiir.idr.kdd.dataservice.client;

public class KDDDataServiceClientException extends Exception {
	private static final long serialVersionUID = 381791720624452472L;

	public KDDDataServiceClientException() {
		super();
	}
	
	public KDDDataServiceClientException(String message) {
		super(message);
	}
	
	/**
	 * Wraps the underlying failure as the cause.
	 */
	public KDDDataServiceClientException(String message, Throwable throwable) {
		super(message, throwable);
	}
	
	public KDDDataServiceClientException(Throwable throwable) {
		super(throwable);
	}

}
