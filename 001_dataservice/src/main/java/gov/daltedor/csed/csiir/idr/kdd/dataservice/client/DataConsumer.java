/*
 * Gets callbacks for a streaming query or samples request on a worker thread: status code first,
 * then result sets on 200.
 */
package gov.daltedor.csed.csiir.idr.kdd.dataservice.client;

import gov.daltedor.csed.csiir.idr.kdd.dataservice.server.models.ResultSetResponse;

public interface DataConsumer {
	public void httpResponseCode(String dataSetId, String queryId, int httpResponse);
	public void data(String dataSetId, String queryId, ResultSetResponse resultSet);
	public void exception(String dataSetId, String queryId, Exception ex);
	/**
	 * Runs after an exception or non-200 status too, once the request starts.
	 */
	public void done(String dataSetId, String queryId);
}
