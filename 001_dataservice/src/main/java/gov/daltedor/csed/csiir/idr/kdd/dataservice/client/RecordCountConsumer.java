/*
 * Gets a record count request's result on a worker thread: status code, then on 200 one count
 * response, then done.
 */
package gov.daltedor.csed.csiir.idr.kdd.dataservice.client;

import gov.daltedor.csed.csiir.idr.kdd.dataservice.server.models.RecordCountResponse;

public interface RecordCountConsumer {
	public void httpResponseCode(String dataSetId, String queryId, int httpResponse);
	/**
	 * Called at most once, only for a 200 status.
	 */
	public void recordCount(String dataSetId, String queryId, RecordCountResponse recordCountResponse);
	public void exception(String dataSetId, String queryId, Exception ex);
	public void done(String dataSetId, String queryId);
}
