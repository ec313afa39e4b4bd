/*
 * Gets a raw document stream on a worker thread: status code, then on 200 the MIME type and byte
 * chunks, then done.
 */
package gov.daltedor.csed.csiir.idr.kdd.dataservice.client;

public interface DocumentConsumer {
	public void httpResponseCode(String dataSetId, String documentId, int httpResponse);
	public void mimeType(String dataSetId, String documentId, String mimeType);
	/**
	 * Each array holds only the bytes of one read.
	 */
	public void data(String dataSetId, String documentId, byte[] data);
	public void exception(String dataSetId, String documentId, Exception ex);
	public void done(String dataSetId, String documentId);
}
