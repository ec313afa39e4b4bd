package gov.daltedor.csed.csiir.idr.kdd.dataservice.client;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.api.json.JSONConfiguration;

import gov.daltedor.csed.csiir.idr.kdd.dataservice.server.models.DataSetInformationResponse;
import gov.daltedor.csed.csiir.idr.kdd.dataservice.server.models.DataSetListResponse;
import gov.daltedor.csed.csiir.idr.kdd.dataservice.server.models.DataSetQueryRequest;
import gov.daltedor.csed.csiir.idr.kdd.dataservice.server.models.DataSetSamplesRequest;
import gov.daltedor.csed.csiir.idr.kdd.dataservice.server.models.DataSetSchemaResponse;
import gov.daltedor.csed.csiir.idr.kdd.dataservice.server.models.Format;
import gov.daltedor.csed.csiir.idr.kdd.dataservice.server.models.RecordCountResponse;
import gov.daltedor.csed.csiir.idr.kdd.dataservice.server.models.ResultSetResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MediaType;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.MappingJsonFactory;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Client for the data service; synchronous calls return results directly, asynchronous calls run
 * handlers on a fixed thread pool and report through consumers.
 */
public class DataServiceClient {
	/**
	 * Handles Jersey-simplified client-side streaming of raw documents
	 */
	private static class DocumentStreamHandler extends DataStreamHandler {		
		/**
		 * Streams one raw document to its consumer in chunks; the request id is a random UUID, not
		 * a query id.
		 */
		private static final Logger log = Logger.getLogger(DocumentStreamHandler.class.getName());

		private UUID uuid;
		private String documentId;
		private DocumentConsumer consumer;
		
		public DocumentStreamHandler(DataServiceClient dataServiceClient, WebResource webResource, String dataSetId, String documentId, DocumentConsumer consumer) {
			super(dataServiceClient, webResource, dataSetId);
			// A fresh UUID keeps each document request distinct in the active handler map, even
			// for the same document.
			uuid = UUID.randomUUID();
			this.documentId = documentId;
			this.consumer = consumer;
		}
		
		public String getRequestId() {
			return uuid.toString();
		}
		
		public Integer call() {
			int httpResponse = -1;
			
			InputStream inputStream = null;
			
			try {
				WebResource resource = this.getWebResource().path(this.getDataSetId()).path(this.documentId);
				ClientResponse response = resource.get(ClientResponse.class);
				
				// Stays -1 if the request throws before a status arrives, and call returns that
				// value.
				httpResponse = response.getClientResponseStatus().getStatusCode();
				
				consumer.httpResponseCode(getDataSetId(), documentId, httpResponse);
				
				// Only a 200 response delivers a MIME type and data; any other status goes
				// straight to done, its unread entity closed to release the connection.
				if (httpResponse == ClientResponse.Status.OK.getStatusCode()) {
					// return the MIME type
					consumer.mimeType(getDataSetId(), documentId, response.getType().toString());
					
					inputStream = response.getEntityInputStream();
					
					// read binary data from input stream and pass to consumer incrementally
					byte[] buffer = new byte[8192];
					
					int bytesRead = 0;
					
					// Stops once the thread is interrupted by cancellation, or on a read of 0 or -1;
					// each chunk is copied to its exact length, so a 3000 byte read yields a 3000
					// byte array and the buffer can be reused.
					while (!Thread.currentThread().isInterrupted() && (bytesRead = inputStream.read(buffer)) > 0) {
						consumer.data(getDataSetId(), documentId, Arrays.copyOf(buffer, bytesRead));
					}
				}
				else response.close();
			}
			catch (IOException ex) {
				consumer.exception(getDataSetId(), documentId, ex);
				log.log(Level.WARNING, "error receiving raw document", ex);
			}
			catch (Exception ex) {
				consumer.exception(getDataSetId(), documentId, ex);
				log.log(Level.WARNING, "error receiving raw document", ex);
			}
			finally {
				// done runs on success, failure and non-OK status alike, before the stream is
				// closed and the handler removed from the active map.
				consumer.done(getDataSetId(), documentId);
				
				try {	
					if (inputStream != null) inputStream.close();
				}
				catch (Exception ex) { }
				
				// Removes this request from the active map so it no longer shows in
				// getActiveProcessIdSet.
				this.unregisterHandler();
			}
			
			return httpResponse;
		}		
	}
	
	/**
	 * Handles Jersey > Jackson-simplified client-side streaming of data
	 */
	private static class DataSetQueryStreamHandler extends DataStreamHandler {
		private static final Logger log = Logger.getLogger(DataSetQueryStreamHandler.class.getName());
		/**
		 * Dates in the JSON stream are parsed with this pattern, a literal 'Z' suffix in the
		 * client's default time zone.
		 */
		private static final SimpleDateFormat DATE_FORMAT_ISO8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		/**
		 * This mapper and its date format are static and shared by every handler of this class,
		 * across all pool threads.
		 */
		private static final ObjectMapper objectMapper = new ObjectMapper() {{ setDateFormat(DATE_FORMAT_ISO8601); }};
		private static final MappingJsonFactory mappingJsonFactory = new MappingJsonFactory(objectMapper);
		private DataSetQueryRequest dataSetQueryRequest;
		private DataConsumer consumer;
		
		
		public DataSetQueryStreamHandler(DataServiceClient dataServiceClient, WebResource webResource, String dataSetId, DataSetQueryRequest dataSetQueryRequest, DataConsumer consumer) {
			super(dataServiceClient, webResource, dataSetId);
			this.dataSetQueryRequest = dataSetQueryRequest;
			this.consumer = consumer;
		}
		
		/**
		 * The caller-supplied query id is the map key, so two concurrent requests with the same id
		 * overwrite each other's entry.
		 */
		public String getRequestId() {
			return dataSetQueryRequest.getQueryId();
		}
		
		public Integer call() {
			int httpResponse = -1;
			
			InputStream inputStream = null;
			
			try {
				WebResource resource = this.getWebResource().path(this.getDataSetId());
				ClientResponse response = resource.accept(MediaType.APPLICATION_JSON).type(MediaType.APPLICATION_JSON).post(ClientResponse.class, dataSetQueryRequest);
				
				httpResponse = response.getClientResponseStatus().getStatusCode();
				
				consumer.httpResponseCode(getDataSetId(), dataSetQueryRequest.getQueryId(), httpResponse);
				
				if (httpResponse == ClientResponse.Status.OK.getStatusCode()) {
					inputStream = response.getEntityInputStream();
					
					JsonParser jsonParser = mappingJsonFactory.createJsonParser(inputStream);
					ResultSetResponse dataRecordSet = null;
									
					// The response is a sequence of result sets; reading continues until one is
					// flagged as the last set or the thread is interrupted by cancellation.
					do {
						dataRecordSet = jsonParser.readValueAs(ResultSetResponse.class);
						consumer.data(getDataSetId(), dataSetQueryRequest.getQueryId(), dataRecordSet);
					}
					while (!dataRecordSet.isLastSet() && !Thread.currentThread().isInterrupted());
				}
				else response.close();
			}
			catch (IOException ex) {
				consumer.exception(getDataSetId(), dataSetQueryRequest.getQueryId(), ex);
				log.log(Level.WARNING, "error receiving query data", ex);
			}
			catch (Exception ex) {
				consumer.exception(getDataSetId(), dataSetQueryRequest.getQueryId(), ex);
				log.log(Level.WARNING, "error receiving query data", ex);
			}
			finally {
				consumer.done(getDataSetId(), dataSetQueryRequest.getQueryId());
				
				try {	
					if (inputStream != null) inputStream.close();
				}
				catch (Exception ex) { }
				
				this.unregisterHandler();
			}
			
			return httpResponse;
		}
	}
	
	/**
	 * Handles Jersey > Jackson-simplified client-side streaming of sample data
	 */
	private static class DataSetSamplesStreamHandler extends DataStreamHandler {
		private static final Logger log = Logger.getLogger(DataSetSamplesStreamHandler.class.getName());
		private static final SimpleDateFormat DATE_FORMAT_ISO8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		private static final ObjectMapper objectMapper = new ObjectMapper() {{ setDateFormat(DATE_FORMAT_ISO8601); }};
		private static final MappingJsonFactory mappingJsonFactory = new MappingJsonFactory(objectMapper);
		private DataSetSamplesRequest dataSetSamplesRequest;
		private DataConsumer consumer;
		
		
		public DataSetSamplesStreamHandler(DataServiceClient dataServiceClient, WebResource webResource, String dataSetId, DataSetSamplesRequest dataSetSamplesRequest, DataConsumer consumer) {
			super(dataServiceClient, webResource, dataSetId);
			this.dataSetSamplesRequest = dataSetSamplesRequest;
			this.consumer = consumer;
		}
		
		public String getRequestId() {
			return dataSetSamplesRequest.getQueryId();
		}
		
		public Integer call() {
			int httpResponse = -1;
			
			InputStream inputStream = null;
			
			try {
				WebResource resource = this.getWebResource().path(this.getDataSetId());
				ClientResponse response = resource.accept(MediaType.APPLICATION_JSON).type(MediaType.APPLICATION_JSON).post(ClientResponse.class, dataSetSamplesRequest);
				
				httpResponse = response.getClientResponseStatus().getStatusCode();
				
				consumer.httpResponseCode(getDataSetId(), dataSetSamplesRequest.getQueryId(), httpResponse);
				
				if (httpResponse == ClientResponse.Status.OK.getStatusCode()) {
					inputStream = response.getEntityInputStream();
					
					JsonParser jsonParser = mappingJsonFactory.createJsonParser(inputStream);
					ResultSetResponse dataRecordSet = null;
									
					do {
						dataRecordSet = jsonParser.readValueAs(ResultSetResponse.class);
						consumer.data(getDataSetId(), dataSetSamplesRequest.getQueryId(), dataRecordSet);
					}
					while (!dataRecordSet.isLastSet() && !Thread.currentThread().isInterrupted());
				}
				else response.close();
			}
			catch (IOException ex) {
				consumer.exception(getDataSetId(), dataSetSamplesRequest.getQueryId(), ex);
				log.log(Level.WARNING, "error receiving samples data", ex);
			}
			catch (Exception ex) {
				consumer.exception(getDataSetId(), dataSetSamplesRequest.getQueryId(), ex);
				log.log(Level.WARNING, "error receiving samples data", ex);
			}
			finally {
				consumer.done(getDataSetId(), dataSetSamplesRequest.getQueryId());
				
				try {	
					if (inputStream != null) inputStream.close();
				}
				catch (Exception ex) { }
				
				this.unregisterHandler();
			}
			
			return httpResponse;
		}
	}
	
	/**
	 * Handles Jersey-simplified client-side calls to record count in data sets
	 */
	private static class RecordCountHandler extends DataStreamHandler {
		private static final Logger log = Logger.getLogger(DataSetQueryStreamHandler.class.getName());
		private DataSetQueryRequest dataSetQueryRequest;
		private RecordCountConsumer consumer;
		
		public RecordCountHandler(DataServiceClient dataServiceClient, WebResource webResource, String dataSetId, DataSetQueryRequest dataSetQueryRequest, RecordCountConsumer consumer) {
			super(dataServiceClient, webResource, dataSetId);
			this.dataSetQueryRequest = dataSetQueryRequest;
			// Sets max records to zero on the caller's own request object, so the change stays
			// visible to the caller after this call.
			this.dataSetQueryRequest.setMaxRecords(0L);  // ensure max records is set to zero
			this.consumer = consumer;
		}
		
		public String getRequestId() {
			return dataSetQueryRequest.getQueryId();
		}
		
		public Integer call() {
			int httpResponse = -1;	
			
			try {
				WebResource resource = this.getWebResource().path(this.getDataSetId());
				ClientResponse response = resource.accept(MediaType.APPLICATION_JSON).type(MediaType.APPLICATION_JSON).post(ClientResponse.class, dataSetQueryRequest);
				
				httpResponse = response.getClientResponseStatus().getStatusCode();
				
				consumer.httpResponseCode(getDataSetId(), dataSetQueryRequest.getQueryId(), httpResponse);
				
				if (httpResponse == ClientResponse.Status.OK.getStatusCode()) {					
					// A count is a single entity, so it is read whole rather than streamed.
					RecordCountResponse recordCountResponse = response.getEntity(RecordCountResponse.class);
					consumer.recordCount(getDataSetId(), dataSetQueryRequest.getQueryId(), recordCountResponse);
				}
				else response.close();
			}
			catch (Exception ex) {
				consumer.exception(getDataSetId(), dataSetQueryRequest.getQueryId(), ex);
				log.log(Level.WARNING, "error receiving record count data", ex);
			}
			finally {				
				consumer.done(getDataSetId(), dataSetQueryRequest.getQueryId());
				
				this.unregisterHandler();
			}
			
			return httpResponse;
		}
	}
	
	// class logger
	private static final Logger log = Logger.getLogger(DataServiceClient.class.getName());
	
	// defaults
	private static final int DEFAULT_THREAD_POOL_SIZE = 16;
	private static final String LOG_ID_PARAM_KEY = "logId";
	private static final String RESOURCE_PATH_LIST = "list";
	private static final String RESOURCE_PATH_INFO =  "info";
	private static final String RESOURCE_PATH_SCHEMA = "schema";
	private static final String RESOURCE_PATH_SAMPLES = "samples";
	private static final String RESOURCE_PATH_QUERY = "query";
	private static final String RESOURCE_PATH_RECORD_COUNT = "count";
	private static final String RESOURCE_PATH_RETRIEVE = "retrieve";
		
	// data members
	private Map<String, Future<Integer>> activeHandlers;
	private Client client;
	private WebResource resource;
	private ExecutorService executorService;
	
	
	public DataServiceClient(URI uri) {
		this(uri, DEFAULT_THREAD_POOL_SIZE);
	}
	
	/**
	 * Enables POJO mapping so request and response model objects are sent and read as JSON.
	 */
	public DataServiceClient(URI uri, int threadPoolSize) {
		ClientConfig clientConfig = new DefaultClientConfig();
		clientConfig.getFeatures().put( JSONConfiguration.FEATURE_POJO_MAPPING, Boolean.TRUE);
				
		client = Client.create(clientConfig);
		
		resource = client.resource(uri);
		
		activeHandlers = Collections.synchronizedMap(new HashMap<String, Future<Integer>>());
		
		executorService = Executors.newFixedThreadPool(threadPoolSize);
	}
	
	////// SYNCHRONOUS DATA SERVICE CALLS //////
	
	/**
	 * Synchronous call; unrecoverable exceptions thrown, request of cancellation unnecessary
	 * @param logId a client-side alphanumeric correlation id to view messages maintained in server-side logs for the call
	 * @return a list of data-sets
	 * @throws KDDDataServiceClientException
	 */
	public DataSetListResponse requestDataSetList(String logId) throws KDDDataServiceClientException {
		this.throwExceptionIfShutdown();
		
		DataSetListResponse dataSetList = null;
		
		try {
			WebResource theResource = resource.path(RESOURCE_PATH_LIST);
			
			// The logId query parameter is added only when it is non-null and non-empty.
			if (logId != null && logId.length() > 0)  theResource = theResource.queryParam(LOG_ID_PARAM_KEY, logId);
			
			dataSetList = theResource.accept(MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML).get(DataSetListResponse.class);
		}
		catch (Exception ex) {
			String msg = "error retrieving data set list";
			log.log(Level.WARNING, msg, ex);
			throw new KDDDataServiceClientException(msg, ex);
		}
		
		return dataSetList;
	}
	
	/**
	 * Synchronous call; unrecoverable exceptions thrown, request of cancellation unnecessary
	 * @param dataSetId the data-set id
	 * @param logId a client-side alphanumeric correlation id to view messages maintained in server-side logs for the call
	 * @return the information for the data-set
	 * @throws KDDDataServiceClientException
	 */
	public DataSetInformationResponse requestDataSetInformation(String dataSetId, String logId) throws KDDDataServiceClientException {
		this.throwExceptionIfShutdown();
		
		DataSetInformationResponse dataSetInfo = null;
		
		try {
			WebResource theResource = resource.path(RESOURCE_PATH_INFO);
			
			if (logId != null && logId.length() > 0)  theResource = theResource.queryParam(LOG_ID_PARAM_KEY, logId);
			
			// The data-set id goes in the path after the info segment, giving info/{dataSetId}.
			dataSetInfo = theResource.path(dataSetId).accept(MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML).get(DataSetInformationResponse.class);
		}
		catch (Exception ex) {
			String msg = "error retrieving data set information";
			log.log(Level.WARNING, msg, ex);
			throw new KDDDataServiceClientException(msg, ex);
		}
		
		return dataSetInfo;
	}
	
	/**
	 * Synchronous call; unrecoverable exceptions thrown, request of cancellation unnecessary
	 * @param dataSetId the data-set id
	 * @param logId a client-side alphanumeric correlation id to view messages maintained in server-side logs for the call
	 * @return the schema for the data-set
	 * @throws KDDDataServiceClientException
	 */
	public DataSetSchemaResponse requestDataSetSchema(String dataSetId, String logId) throws KDDDataServiceClientException {	
		this.throwExceptionIfShutdown();
		
		DataSetSchemaResponse dataSetSchema = null;
		
		try {
			WebResource theResource = resource.path(RESOURCE_PATH_SCHEMA);
			
			if (logId != null && logId.length() > 0)  theResource = theResource.queryParam(LOG_ID_PARAM_KEY, logId);
			
			dataSetSchema = theResource.path(dataSetId).accept(MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML).get(DataSetSchemaResponse.class);
		}
		catch (Exception ex) {
			String msg = "error retrieving data set schema";
			log.log(Level.WARNING, msg, ex);
			throw new KDDDataServiceClientException(msg, ex);
		}
		
		return dataSetSchema;
	}
	
	/**
	 * Synchronous call; unrecoverable exceptions thrown, request of cancellation unnecessary
	 * @param dataSetId the data-set id
	 * @param documentId the document id for a data-set record
	 * @param format specific raw document format to retrieve, if available
	 * @param logId a client-side alphanumeric correlation id to view messages maintained in server-side logs for the call
	 * @return a raw document URL from which content can be streamed
	 * @throws KDDDataServiceClientException
	 */
	public URL getDocumentURL(String dataSetId, String documentId, Format format, String logId) throws KDDDataServiceClientException {
		this.throwExceptionIfShutdown();
		
		URL url = null;
		
		try {
			WebResource theResource = resource.path(RESOURCE_PATH_RETRIEVE);
			
			if (logId != null && logId.length() > 0)  theResource = theResource.queryParam(LOG_ID_PARAM_KEY, logId);
			if (format != null) theResource = theResource.queryParam("format", format.toString());
			
			// Builds the URL only; nothing is fetched, so a missing document is not detected here.
			url = new URL(theResource.path(dataSetId).path(documentId).toString());
		}
		catch (Exception ex) {
			String msg = "error retrieving raw document URL";
			log.log(Level.WARNING, msg, ex);
			throw new KDDDataServiceClientException(msg, ex);
		}
		
		return url;
	}
	
	////// ASYNCHRONOUS DATA SERVICE CALLS //////
	
	/**
	 * Asynchronous call (and call-back through consumer) with notification on {@link DocumentConsumer#done(String, String)}
	 * @param dataSetId the data-set id
	 * @param documentId the document id for a data-set record
	 * @param format specific raw document format to retrieve, if available
	 * @param consumer a document consumer for a call-back of the raw document stream onto the client
	 * @param logId a client-side alphanumeric correlation id to view messages maintained in server-side logs for the call
	 * @return a handle to the process in the service
	 * @throws KDDDataServiceClientException
	 */
	public String requestDocument(String dataSetId, String documentId, Format format, DocumentConsumer consumer, String logId) throws KDDDataServiceClientException {
		this.throwExceptionIfShutdown();
		
		String requestId = null;
		
		try {			
			WebResource theResource = resource.path(RESOURCE_PATH_RETRIEVE);
			
			if (logId != null && logId.length() > 0)  theResource = theResource.queryParam(LOG_ID_PARAM_KEY, logId);
			if (format != null) theResource = theResource.queryParam("format", format.toString());
					
			// The handler gets the resource with format and logId already applied and adds the
			// data-set and document ids itself.
			DataStreamHandler streamHandler = new DocumentStreamHandler(this, theResource, dataSetId, documentId, consumer);
			
			requestId = streamHandler.getRequestId();
			
			// Submitted and registered under the map's lock, which unregister takes too, so a
			// handler that finishes quickly still finds its entry to remove.
			synchronized (activeHandlers) {
				Future<Integer> future = executorService.submit(streamHandler);
				
				this.registerHandler(streamHandler, future);
			}
		}
		catch (Exception ex) {
			String msg = "error initializing document streamer";
			log.log(Level.WARNING, msg, ex);
			throw new KDDDataServiceClientException(msg, ex);
		}
		
		return requestId;
	}
	
	
	/**
	 * Asynchronous call (and call-back through consumer) with notification on {@link DataConsumer#done(String, String)}
	 * @param dataSetId the data-set id
	 * @param dataSetSamplesRequest the samples request
	 * @param consumer a data consumer for a call-back of the data stream onto the client
	 * @param logId a client-side alphanumeric correlation id to view messages maintained in server-side logs for the call
	 * @return a handle to the process in the service
	 * @throws KDDDataServiceClientException
	 */
	public String requestDataSetSamples(String dataSetId, DataSetSamplesRequest dataSetSamplesRequest, DataConsumer consumer, String logId) throws KDDDataServiceClientException {
		this.throwExceptionIfShutdown();
		
		String requestId = null;
		
		try {
			WebResource theResource = resource.path(RESOURCE_PATH_SAMPLES);
			
			if (logId != null && logId.length() > 0)  theResource = theResource.queryParam(LOG_ID_PARAM_KEY, logId);
					
			DataStreamHandler streamHandler = new DataSetSamplesStreamHandler(this, theResource, dataSetId, dataSetSamplesRequest, consumer);
			
			requestId = streamHandler.getRequestId();
			
			synchronized (activeHandlers) {
				Future<Integer> future = executorService.submit(streamHandler);
				
				this.registerHandler(streamHandler, future);
			}
		}
		catch (Exception ex) {
			String msg = "error initializing samples streamer";
			log.log(Level.WARNING, msg, ex);
			throw new KDDDataServiceClientException(msg, ex);
		}
		
		return requestId;
	}
	
	/**
	 * Asynchronous call (and call-back through consumer) with notification on {@link DataConsumer#done(String, String)}
	 * @param dataSetId the data-set id
	 * @param dataSetQueryRequest the query request
	 * @param consumer a data consumer for a call-back of the data stream onto the client
	 * @param logId a client-side alphanumeric correlation id to view messages maintained in server-side logs for the call
	 * @return a handle to the process in the service
	 * @throws KDDDataServiceClientException
	 */
	public String requestDataSetQuery(String dataSetId, DataSetQueryRequest dataSetQueryRequest, DataConsumer consumer, String logId) throws KDDDataServiceClientException {
		this.throwExceptionIfShutdown();
		
		String requestId = null;
		
		try {
			WebResource theResource = resource.path(RESOURCE_PATH_QUERY);
			
			if (logId != null && logId.length() > 0)  theResource = theResource.queryParam(LOG_ID_PARAM_KEY, logId);
			
			DataStreamHandler streamHandler = new DataSetQueryStreamHandler(this, theResource, dataSetId, dataSetQueryRequest, consumer);
			
			requestId = streamHandler.getRequestId();
			
			synchronized (activeHandlers) {
				Future<Integer> future = executorService.submit(streamHandler);
				
				this.registerHandler(streamHandler, future);
			}
		}
		catch (Exception ex) {
			String msg = "error initializing query streamer";
			log.log(Level.WARNING, msg, ex);
			throw new KDDDataServiceClientException(msg, ex);
		}
		
		return requestId;
	}
	
	
	/**
	 * Asynchronous call (and call-back through consumer) with notification on {@link RecordCountConsumer#done(String, String)}
	 * @param dataSetId the data-set id
	 * @param dataSetQueryRequest the query request
	 * @param consumer a record count consumer to a call-back for the record count value onto the client
	 * @param logId a client-side alphanumeric correlation id to view messages maintained in server-side logs for the call
	 * @return a handle to the process in the service
	 * @throws KDDDataServiceClientException
	 */
	public String requestDataSetQueryRecordCount(String dataSetId, DataSetQueryRequest dataSetQueryRequest, RecordCountConsumer consumer, String logId) throws KDDDataServiceClientException {
		this.throwExceptionIfShutdown();
		
		String requestId = null;
		
		try {
			WebResource theResource = resource.path(RESOURCE_PATH_RECORD_COUNT);
			
			if (logId != null && logId.length() > 0)  theResource = theResource.queryParam(LOG_ID_PARAM_KEY, logId);
			
			DataStreamHandler recordCountHandler = new RecordCountHandler(this, theResource, dataSetId, dataSetQueryRequest, consumer);
			
			requestId = recordCountHandler.getRequestId();
			
			synchronized (activeHandlers) {
				Future<Integer> future = executorService.submit(recordCountHandler);
				
				this.registerHandler(recordCountHandler, future);
			}
		}
		catch (Exception ex) {
			String msg = "error initializing record count handler";
			log.log(Level.WARNING, msg, ex);
			throw new KDDDataServiceClientException(msg, ex);
		}
		
		return requestId;
	}
	
	/**
	 * Returns true only if the id was still registered; cancelling interrupts the running handler.
	 */
	public boolean requestCancel(String queryId) {
		return this.cancelHandler(queryId);
	}
	
	public Set<String> getActiveProcessIdSet() {
		// A read-only view of the live synchronized key set; iterating it while handlers finish
		// needs a lock on the map.
		return Collections.unmodifiableSet(activeHandlers.keySet());
	}
	
	/**
	 * Running handlers are allowed to finish; clearing client makes later requests fail in
	 * throwExceptionIfShutdown.
	 */
	public void shutdown() {
		executorService.shutdown();
		client = null;
	}
	
	private void throwExceptionIfShutdown() throws KDDDataServiceClientException {
		if (client == null) {
			String msg = "client has already been shut down";
			log.log(Level.SEVERE, msg);
			throw new KDDDataServiceClientException(msg);
		}
	}
	
	/**
	 * This method registers a new query handler (synchronized map)
	 * @param queryHandler the query handler to be registered
	 * @param future the future handle to be registered
	 */
	private void registerHandler(DataStreamHandler queryHandler, Future<Integer> future) {
		activeHandlers.put(queryHandler.getRequestId(), future);
	}
	
	private void unregisterHandler(DataStreamHandler queryHandler) {
		synchronized (activeHandlers) {
			// The check and remove happen under one lock on the map.
			if (activeHandlers.containsKey(queryHandler.getRequestId())) activeHandlers.remove(queryHandler.getRequestId());
		}
	}
	
	private boolean cancelHandler(String queryId) {
		Future<Integer> future = null;
		
		synchronized (this.activeHandlers) {
			// The entry is taken out under the lock, so a request cancelled before it starts
			// leaves the map too; the cancel runs outside the lock, and a running handler's own
			// unregister then finds nothing.
			if (activeHandlers.containsKey(queryId)) future = activeHandlers.remove(queryId);
		}
		
		if (future != null) future.cancel(true);
		
		if (future != null) return true;
		
		return false;
	}
	
	/**
	 * Abstract stream handler
	 */
	private static abstract class DataStreamHandler implements Callable<Integer> {
		private DataServiceClient dataServiceClient;
		private WebResource webResource;
		private String dataSetId;
		
		public DataStreamHandler(DataServiceClient dataServiceClient, WebResource webResource, String dataSetId) {
			this.dataServiceClient = dataServiceClient;
			this.webResource = webResource;
			this.dataSetId = dataSetId;
		}
		
		public abstract String getRequestId();
		
		public WebResource getWebResource() {
			return webResource;
		}
		
		public String getDataSetId() {
			return dataSetId;
		}
		
		public void unregisterHandler() {
			dataServiceClient.unregisterHandler(this);
		}
	}	
}
