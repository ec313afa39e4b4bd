package gov.rallaren.kdd.data;

import gov.daltedor.csed.csiir.idr.kdd.dataservice.client.DataServiceClient;
import gov.daltedor.csed.csiir.idr.kdd.dataservice.server.models.DataSetListResponse;
import gov.daltedor.csed.csiir.idr.kdd.dataservice.server.models.DataSetQueryRequest;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * DataImpl interacts with the client, sets up the query requests and performs the calls to the service.
 * Has the appropriate asynchronous callback for data results.
 *
 */
public class DataImpl implements Tester {
	
	private static Logger logger = Logger.getLogger(DataImpl.class);
	
	private final String dataSetId;
	private final String field;
	private final DataConsumerImpl consumer;
	
	private final String name;
	private final List<DataSetQueryRequest> list;
	
	/**
	 * Creates the DataImpl with a reference to the DataConsumerImpl and the list of query requests.  
	 * @param name
	 * @param dataSetId
	 * @param field
	 * @param queries
	 */
	public DataImpl(String name, String dataSetId, String field, List<DataSetQueryRequest.QueryNode> queries){
		this.name = name;
		this.dataSetId = dataSetId;
		this.field = field;
		
		this.list = new ArrayList<DataSetQueryRequest>();
				
		// Query ids are assigned in list order, starting at "0". These match the keys the consumer
		// builds and the check done after each request.
		int id = 0;
		int maxRecords = 100;
		
		if(System.getProperty("MAX_RECORDS") != null) {
			maxRecords = Integer.parseInt(System.getProperty("MAX_RECORDS"));
		}
		
		for(DataSetQueryRequest.QueryNode query : queries) {
			DataSetQueryRequest dataSetQueryRequest = new DataSetQueryRequest(query);
			// A value of -1 in MAX_RECORDS leaves the request's own default. Any other value,
			// including the default of 100, is applied to every request.
			if(maxRecords != -1) {
				dataSetQueryRequest.setMaxRecords(maxRecords);
			}
			
			if(this.field != null) {
				dataSetQueryRequest.setReturnFields(Collections.singletonList(this.field));
			}
			
			String queryId = String.valueOf(id++);
			
			dataSetQueryRequest.setQueryId(queryId);			
			list.add(dataSetQueryRequest);
		}
		
		// This object is the listener, so the consumer's notify wakes the wait in run().
		this.consumer = new DataConsumerImpl(name, list, this);
	}
	
	/**
	 * Makes the asynchronous query calls and waits for the listener in the DataConsumerImpl to be triggered.  
	 * The callback is the one that handles all of the data coming from the service.
	 * @see Tester#run()
	 */
	public void run() throws Exception {
		DataServiceClient client = null;
		
		// init() is called before any request is made, so callbacks never see maps from the
		// previous run.
		consumer.init();
		
		logger.info("BEGIN_EXPERIMENT:RUN=" + consumer.getRun());
		
		try {
			String serverURI = System.getProperty("SERVER_URI", "http://localhost:8080/KDDDataService/resources");
			URI uri = new URI(serverURI);
			
			int numOfThreads = Integer.parseInt(System.getProperty("NUM_OF_THREADS", "1"));
			
			client = new DataServiceClient(uri, numOfThreads);
			
			boolean found = false;
			
			// check for the data set ...
			DataSetListResponse dsl = client.requestDataSetList(name);
			Iterator<DataSetListResponse.DataSetMetaData> iter = dsl.iterator();
			while(iter.hasNext()) {
				DataSetListResponse.DataSetMetaData dsmd = iter.next();
				String id = dsmd.getId();
				if(id.equals(dataSetId)) {
					logger.debug("Found " + dataSetId + ":" + dsmd.getName());
					found = true;
					break;
				}
			}
			if(!found) {
				logger.error("Did not Find " + dataSetId);
				throw new Exception("Did not find dataSetId " + dataSetId);
			}
			
			for(DataSetQueryRequest dataSetQueryRequest : list) {
				String queryId = dataSetQueryRequest.getQueryId();

				String requestId = client.requestDataSetQuery(dataSetId, dataSetQueryRequest, consumer, name);
				// The client returns the id it used for the request. If that differs from the id
				// set here, the consumer keys would no longer match dataRequestMap.
				if(!requestId.equals(queryId)) {
					throw new RuntimeException(requestId + ":" + queryId);
				}				
			}
		
			// The wait uses a 1-second timeout, so a notify that fires before this wait begins
			// costs at most one extra second. Each pass also logs progress.
			synchronized(this) {
				while (!consumer.isDone()) { 
					this.wait(1000); 
					logger.info(consumer);
				}
			}
			logger.info("END_EXPERIMENT:RUN=" + consumer.getRun());
		} catch (Exception e) {
			logger.error("Error", e);
			logger.info("END_EXPERIMENT:RUN=" + consumer.getRun() + ":" + e.getMessage());
			throw e;
		} finally {
			// Shutdown errors are only logged, so they never hide an exception rethrown from the
			// try block.
			try {
				if(client != null) {
					client.shutdown();
				}
			} catch (Exception e) {
				logger.error("Error", e);
			}
		}
	}

	public DataConsumerImpl getConsumer() {
		return consumer;
	}	
}
