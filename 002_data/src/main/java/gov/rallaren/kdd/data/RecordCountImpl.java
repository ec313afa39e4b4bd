/*
 * Runs one batch of record-count queries against a data service as a repeatable experiment. The
 * constructor turns each query into a request with a sequential id and a record cap, and creates
 * the consumer that receives the results. Each run resets the consumer and checks that the server
 * lists the dataset. It then submits every request asynchronously and blocks until the consumer
 * reports all requests done, shutting the client down however the run ends.
 */
package gov.rallaren.kdd.data;

import gov.daltedor.csed.csiir.idr.kdd.dataservice.client.DataServiceClient;
import gov.daltedor.csed.csiir.idr.kdd.dataservice.server.models.DataSetListResponse;
import gov.daltedor.csed.csiir.idr.kdd.dataservice.server.models.DataSetQueryRequest;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class RecordCountImpl implements Tester {

	private static Logger logger = Logger.getLogger(RecordCountImpl.class);

	private final String dataSetId;
		
	private final RecordCountConsumerImpl consumer;

	private final String name;

	private final List<DataSetQueryRequest> list = new ArrayList<DataSetQueryRequest>();

	public RecordCountImpl(String name, String dataSetId,
			List<DataSetQueryRequest.QueryNode> queries) {
		this.name = name;
		this.dataSetId = dataSetId;
		
		int id = 0;
		// The cap defaults to 100 and is overridden by MAX_RECORDS, which must parse as an int.
		int maxRecords = 100;
		if (System.getProperty("MAX_RECORDS") != null) {
			maxRecords = Integer.parseInt(System.getProperty("MAX_RECORDS"));
		}
		for (DataSetQueryRequest.QueryNode query : queries) {
			DataSetQueryRequest dataSetQueryRequest = new DataSetQueryRequest(
					query);
			dataSetQueryRequest.setMaxRecords(maxRecords);
			// Ids are list positions as strings, "0", "1" and so on; the consumer keys results by
			// them.
			String queryId = String.valueOf(id++);
			dataSetQueryRequest.setQueryId(queryId);
			list.add(dataSetQueryRequest);
		}

		// Passes this object as the listener, so the consumer's notify wakes the wait in run.
		consumer = new RecordCountConsumerImpl(name, list, this);

	}

	public void run() throws Exception {

		DataServiceClient client = null;

		consumer.init();
		
		logger.info("BEGIN_EXPERIMENT:RUN=" + consumer.getRun());
		try {
			String serverURI = System.getProperty("SERVER_URI",
					"http://localhost:8080/KDDDataService/resources");
			URI uri = new URI(serverURI);
			// NUM_OF_THREADS defaults to 1 and must parse as an int.
			int numOfThreads = Integer.parseInt(System.getProperty(
					"NUM_OF_THREADS", "1"));

			client = new DataServiceClient(uri, numOfThreads);

			boolean found = false;
			DataSetListResponse dsl = client.requestDataSetList(name);
			Iterator<DataSetListResponse.DataSetMetaData> iter = dsl.iterator();
			while (iter.hasNext()) {
				DataSetListResponse.DataSetMetaData dsmd = iter.next();
				String id = dsmd.getId();
				if (id.equals(dataSetId)) {
					logger.debug("Found " + dataSetId + ":" + dsmd.getName());
					found = true;
					break;
				}
			}
			if (!found) {
				logger.error("Did not Find " + dataSetId);
				throw new Exception("Did not find dataSetId " + dataSetId);
			}

			for (DataSetQueryRequest dataSetQueryRequest : list) {

				String queryId = dataSetQueryRequest.getQueryId();

				// Submit async request
				String requestId = client.requestDataSetQueryRecordCount(dataSetId,
						dataSetQueryRequest, consumer, name);
				// The client must echo the query id as the request id, since results are keyed by
				// it.
				if (!requestId.equals(queryId)) {
					throw new RuntimeException(requestId + ":" + queryId);
				}

			}

			// Now watch the experiment for completion 
			synchronized (this) {
				// The one-second timeout logs progress each second and also ends the loop if the
				// last done call notified before the wait began.
				while (!consumer.isDone()) {
					wait(1000);
					logger.info(consumer);
				}
			}

			logger.info("END_EXPERIMENT:RUN=" + consumer.getRun());
			
		} catch (Exception e) {
			logger.error("Error", e);
			logger.info("END_EXPERIMENT:RUN=" + consumer.getRun()+":"+e.getMessage());
			// Rethrown after logging so callers see the failure; the finally block still shuts the
			// client down.
			throw e;
		} finally {
			try {
				if (client != null) {
					client.shutdown();
				}
			} catch (Exception e) {
				logger.error("Error", e);
			}
		}
	}

	public RecordCountConsumerImpl getConsumer() {
		return consumer;
	}

	public static void main(String[] args) throws Exception {	
		System.setProperty("SERVER_URI", System.getProperty("SERVER_URI", "http://dataservice.example:8080/KDDDataService/resources"));
		
		InputStream is = RecordCountImpl.class.getResourceAsStream("a131fed5-bab1-3bf6-af68-088b6c684057-keyword.txt");

		List<String> dictionary = FileUtil.read(is);

		is.close();
		
		// A negative size would pass the dictionary's full length instead.
		int size = 10;

		List<DataSetQueryRequest.QueryNode> queries = QueryUtil.createSimpleQueries(dictionary,
				(size < 0) ? dictionary.size() : size);

		RecordCountImpl tester = new RecordCountImpl("KeywordTester",
				"a131fed5-bab1-3bf6-af68-088b6c684057", queries);

		// Three runs on one instance let the consistency check, when enabled, compare runs 2 and 3
		// with run 1.
		tester.run();
		tester.run();
		tester.run();
		
	}

}
