package gov.rallaren.kdd.data;

import gov.daltedor.csed.csiir.idr.kdd.dataservice.client.DataServiceClient;
import gov.daltedor.csed.csiir.idr.kdd.dataservice.server.models.DataSetListResponse;
import gov.daltedor.csed.csiir.idr.kdd.dataservice.server.models.Format;

import java.net.URI;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * DocumentImpl interacts with the client, makes the calls to the service and waits for the document callback.  
 * All callbacks are processed in a concurrent manner.
 *
 */
public class DocumentImpl implements Tester {
	
	private static Logger logger = Logger.getLogger(DocumentImpl.class);

	private final String dataSetId;
	private final DocumentConsumerImpl consumer;
	
	private final String name;
	private final List<String> list;
	
	/**
	 * Creates the DocumentImpl with the list of documentIds and the document callback
	 * @param name
	 * @param dataSetId
	 * @param list
	 */
	public DocumentImpl(String name, String dataSetId, List<String> list) {
		this.name = name;
		this.dataSetId = dataSetId;
		this.list = list;

		// The total is the number of requested ids. If the list holds a duplicate id, each copy
		// still counts toward the total.
		this.consumer = new DocumentConsumerImpl(name, list.size(), this);
	}	
	
	/**
	 * Makes the asynchronous call to get the document out and waits the listener in the DocumentCallback to be triggered.  
	 * The callback is the one that handles all of the data coming from the service.
	 * @see Tester#run()
	 */ 
	public void run() throws Exception {
		
		DataServiceClient client = null;
		
		// Per-run state is reset before any request is sent.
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
			
			for(String id : list) {
				client.requestDocument(dataSetId, id, Format.Text, consumer, name);
			}
			
			// Timing starts after every request has been submitted, so it measures the time spent
			// waiting for the callbacks to finish.
			long now = System.currentTimeMillis();
			
			// The 1-second timeout keeps polling even if the notify fired before this wait began.
			synchronized(this) {
				while (!consumer.isDone()) {
					this.wait(1000); 
					logger.info(consumer);
				}
			}
			
			logger.info("PERF:" + dataSetId + ":PROCESSING_TIME=" + (System.currentTimeMillis() - now));
			
			logger.info("END_EXPERIMENT:RUN=" + consumer.getRun());
		} catch (Exception e) {
			logger.error("Error", e);
			logger.info("END_EXPERIMENT:RUN=" + consumer.getRun() + ":" + e.getMessage());
			throw e;
		} finally {
			// Shutdown failures are logged and never replace the exception being thrown from the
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

	public DocumentConsumerImpl getConsumer() {
		return consumer;
	}
}
