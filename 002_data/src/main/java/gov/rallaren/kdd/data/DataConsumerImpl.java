/*
 * Collects asynchronous query results for one batch of requests, logs processing times for each
 * request, and notifies a waiting listener once every request has reported done. Each run starts
 * with init, which resets the counters and per-run maps and raises the run number; data then
 * gathers responses per key, and done closes a key and counts toward total. When the
 * CHECK_CONSISTENCY_ACROSS_RUNS property is true, run 1 keeps its responses as a baseline, later
 * runs are compared against it, and the last done of a run writes the baseline to results.log.
 * DataImpl passes itself as listener and waits on itself, checking isDone each second.
 */
package gov.rallaren.kdd.data;

import gov.daltedor.csed.csiir.idr.kdd.dataservice.client.DataConsumer;
import gov.daltedor.csed.csiir.idr.kdd.dataservice.server.models.DataSetQueryRequest;
import gov.daltedor.csed.csiir.idr.kdd.dataservice.server.models.ResultSetResponse;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Data Callback is the callback that is notified concurrently when the Data is received. 
 */
public class DataConsumerImpl implements DataConsumer {
	private static Logger logger = Logger.getLogger(DataConsumerImpl.class);

	/**
	 * Number of init calls so far; it starts at 0, so the first run is 1, and that run becomes the
	 * baseline.
	 */
	private int run;
	/**
	 * Number of requests given to the constructor; done compares count against it to find the end
	 * of a run.
	 */
	private int total;
	/**
	 * Done callbacks seen this run; raised only inside synchronized(this), together with the total
	 * check.
	 */
	private int count;
	/**
	 * Non-200 codes, failed consistency checks and exception callbacks for the current run; init
	 * sets them back to zero.
	 */
	private int errors;
	private int inconsistent;
	private int exceptions;
	
	/**
	 * Monitor that done notifies once count reaches total; the caller waits on this same object.
	 */
	private Object listener;
	
	/**
	 * Responses for the current run by key, in arrival order; init creates it, so init must run
	 * before any callback.
	 */
	private Map<String,List<ResultSetResponse>> dataMap;
	/**
	 * Baseline from run 1; init never clears it, and being a TreeMap it lists keys in string order
	 * for the dump, e.g. "ds:10" before "ds:2".
	 */
	private Map<String,List<ResultSetResponse>> firstDataMap = Collections.synchronizedMap(new TreeMap<String, List<ResultSetResponse>>());
	/**
	 * Query id to queue text, used only to label dump lines; filled once, and only if the property
	 * was true when the constructor ran.
	 */
	private Map<String,String> dataRequestMap = new HashMap<String,String>(); 
	/**
	 * Reported processing time summed per key for the current run; init also recreates it.
	 */
	private Map<String, Long> processingTimeMap;
	
	private final String name;
	
	/**
	 * Creates a new data callback that has a listener of notification when complete.
	 * @param name
	 * @param dataRequests
	 * @param listener
	 */
	public DataConsumerImpl(String name, List<DataSetQueryRequest> dataRequests, Object listener) {
		this.name = name;
		this.total = dataRequests.size();
		this.listener = listener;
		
		if(("true".equalsIgnoreCase(System.getProperty("CHECK_CONSISTENCY_ACROSS_RUNS", "false")))) {
			for(DataSetQueryRequest dataRequest : dataRequests) {
				dataRequestMap.put(dataRequest.getQueryId(), dataRequest.getQueue().toString());
			}
		}
	}

	/**
	 * Processes each resultSet data in a concurrent manner.
	 * @see gov.daltedor.csed.csiir.idr.kdd.dataservice.client.DataConsumer#data(java.lang.String, java.lang.String, gov.daltedor.csed.csiir.idr.kdd.dataservice.server.models.ResultSetResponse)
	 */
	@Override
	public void data(String dataSetId, String requestId, ResultSetResponse response) {
		// Keys join the data set and request ids with a colon, e.g. "ds1" and "3" give "ds1:3";
		// done and the dump rely on this form.
		String key = dataSetId + ":" + requestId;
		
		logger.info("PERF:RUN=" + run + ":KEY=" + key + ":NUM_OF_RECORDS=" + response.recordSize() + ":PROCESSED_IN=" + response.getQueryProcessingTime());
		
		// One request can deliver several responses, so their times add up: responses reporting 12
		// and 30 leave 42 for the key.
		if(processingTimeMap.get(key) != null) {
			processingTimeMap.put(key, processingTimeMap.get(key) + response.getQueryProcessingTime());	
		} else {
			processingTimeMap.put(key, (long)response.getQueryProcessingTime());
		}
		
		// The property is read again on every call, not cached.
		if(("true".equalsIgnoreCase(System.getProperty("CHECK_CONSISTENCY_ACROSS_RUNS", "false")))) {
			if(dataMap.get(key) != null) {
				List<ResultSetResponse> list = dataMap.get(key);
				list.add(response);
			} else {
				List<ResultSetResponse> list = new ArrayList<ResultSetResponse>();
				list.add(response);
				dataMap.put(key, list);
			}
		}
		
	}

	/**
	 * Done synchronized on the count, increments the count so that the user knows that the done callback was processed.
	 * @see gov.daltedor.csed.csiir.idr.kdd.dataservice.client.DataConsumer#done(java.lang.String, java.lang.String)
	 */
	@Override
	public void done(String dataSetId, String requestId) {
		String key = dataSetId + ":" + requestId;
		
		if(processingTimeMap.get(key) != null) {
			logger.info("PERF:RUN=" +run + ":KEY=" + key + ":PROCESSING_TIME=" + processingTimeMap.get(key));
		} else {
			logger.info("PERF:RUN=" +run + ":KEY=" + key + " No processing time ...");
		}
		
		// Any exception in the comparison is logged and dropped, so the counting step below still
		// runs and the waiting thread still gets notified.
		try {
			if(("true".equalsIgnoreCase(System.getProperty("CHECK_CONSISTENCY_ACROSS_RUNS", "false")))) {
				// Run 1 stores its list as the baseline for this key; the list is null if no data
				// arrived.
				if(run == 1) {
					firstDataMap.put(key, dataMap.get(key));
				} else {
					List<ResultSetResponse> firstList = firstDataMap.get(key); 
					List<ResultSetResponse> newList = dataMap.get(key);
					
					// Data now but none in the baseline counts as one inconsistency; when both are
					// null, nothing is counted.
					if((firstList == null) && (newList != null)) {
						logger.error("ERROR_INCONSISTENT:RUN=" + run + ":KEY=" + key + ":" + firstList + ":" + newList.size());
						synchronized(this) {
							inconsistent++;
						}
					}
					
					// These branches are chained, so a key adds at most one more inconsistency:
					// data missing now, a different number of responses, or a column list that
					// differs.
					if((firstList != null) && (newList == null)) {
						logger.error("ERROR_INCONSISTENT:RUN" + run + ":KEY=" + key + ":" + firstList.size() + ":" + newList);
						synchronized(this) {
							inconsistent++;
						}
					} else if((firstList != null) && (firstList.size() != newList.size())) {
						logger.error("ERROR_INCONSISTENT:RUN" + run + ":KEY=" + key + ":" + firstList.size() + ":" + newList.size());
						synchronized(this) {
							inconsistent++;
						}
					} else if((firstList != null))  {
						// Responses are compared position by position, so arrival order matters;
						// the loop stops at the first mismatch.
						for(int i = 0; i < firstList.size(); i++) {
							if(!firstList.get(i).getColumnList().equals(newList.get(i).getColumnList())) {
								logger.error("ERROR_INCONSISTENT:INTERNAL_COLUMNS:RUN=" + run + ":KEY=" + key);
								synchronized(this) {
									inconsistent++;
								}
								break;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// swallow it so it doesn't cause errors ...
			logger.error("PERF:SEVERE", e);
		}
		
		// Counting and the total check share one lock, so only one done call per run sees count
		// equal total and runs the dump and notify.
		synchronized(this) {
			count++;
			if(count == total) {
				if(("true".equalsIgnoreCase(System.getProperty("CHECK_CONSISTENCY_ACROSS_RUNS", "false")))) {
					PrintWriter writer = null;
					try {
						// Writes results.log in the working directory and replaces any earlier
						// file; the document consumer uses the same name.
						writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream("results.log"), "utf-8"));
						for(Map.Entry<String,List<ResultSetResponse>> e : firstDataMap.entrySet()) {
							// A key from another data set throws here; the catch below logs it,
							// and the dump ends at that entry.
							if(e.getKey().indexOf(dataSetId + ":") == -1) {
								throw new RuntimeException("should never happen");
							}
							
							// Takes the text after the first colon, e.g. "ds1:3" gives "3", which
							// is the key into dataRequestMap.
							String queryId = e.getKey().substring(e.getKey().indexOf(':') + 1);
							
							writer.print("DATASET_ID=");
							writer.print(dataSetId);
							writer.print(":REQUEST_ID=");
							writer.print(queryId);
							writer.print(":QUEUE=");
							writer.println(dataRequestMap.get(queryId));
							
							if(e.getValue() != null) {
								for(ResultSetResponse res : e.getValue()) {
									for(ResultSetResponse.ResultRecord rc : res) {
										writer.println("\tRecord:");
										for(ResultSetResponse.ResultRecord.ResultField rf : rc) {
											writer.print("\t\t");
											writer.print(rf.getFieldName());
											writer.print(":");
											// Field values are trimmed; a null value prints as
											// "null".
											writer.println(rf.getObject() != null ? rf.getObject().toString().trim() : null);
										}
									}
								}
							} else {
								writer.println("\tNo Records were returned.");
							}
															
						}
						
						writer.flush();
					} catch (IOException ioe) {
						logger.error("PERF:IO:OCCURED WHEN DUMPING RESULTS");
					} catch (Exception e) {
						logger.error("PERF:SEVERE:OCCURED WHEN DUMPING RESULTS", e);
					} finally {
						if(writer != null) {
							writer.close();
							// PrintWriter hides write errors, so checkError after close is what
							// reports them.
							if(writer.checkError()) {
								logger.error("PERF:IOE:OCCURED WHEN DUMPING RESULTS");
							}
						}
					}
				}
				
				// The listener's monitor must be held to call notify; notify wakes the thread
				// waiting on it.
				synchronized(listener) {
					listener.notify();
				}
			}
		}
	}

	/**
	 * Simple exception handling
	 * @see gov.daltedor.csed.csiir.idr.kdd.dataservice.client.DataConsumer#exception(java.lang.String, java.lang.String, java.lang.Exception)
	 */
	@Override
	public void exception(String dataSetId, String requestId, Exception ex) {
		// With debug enabled, the stack trace goes out at debug level; otherwise only the message
		// goes out at error level.
		if(logger.isDebugEnabled()) {
			logger.debug("ERROR_CALLBACK_EXCEPTION:" + dataSetId + ":" + requestId + ex.getMessage(), ex);
		} else {
			logger.error("ERROR_CALLBACK_EXCEPTION:" + dataSetId + ":" + requestId + ex.getMessage());
		}
		synchronized(this) {
			exceptions++;
		}
	}

	/**
	 * Lets the callback know what error code came from the service call.
	 * @see gov.daltedor.csed.csiir.idr.kdd.dataservice.client.DataConsumer#httpResponseCode(java.lang.String, java.lang.String, int)
	 */
	@Override
	public void httpResponseCode(String dataSetId, String requestId, int code) {
		// Only 200 counts as success; every other code, including other 2xx codes, adds one error.
		if(code != 200) {
			logger.error("ERROR_HTTP_CODE:" + dataSetId + ":" + requestId + ":HTTP_CODE=" + code);
			synchronized(this) {
				errors++;
			}
		}
	}
	
	/**
	 * With zero requests this is true right after init, so a waiter that checks it first never
	 * blocks.
	 */
	public boolean isDone() {
		return (count == total);
	}
	

	public String toString() {
		StringBuilder sb = new StringBuilder("NAME=");
		sb.append(name).append(" [");
		sb.append("COUNT=");
		sb.append(count).append(":");
		sb.append("TOTAL=");
		sb.append(total).append(":");
		sb.append("HTTP_CODE_NOT_OK=");
		sb.append(errors).append(":");
		sb.append("INCONSISTENT=");
		sb.append(inconsistent).append(":");
		sb.append("CALLBACK_EXCEPTIONS=");
		sb.append(exceptions).append("]");	
		
		return sb.toString();
	}

	/**
	 * Starts a new run: sets the counters to zero, replaces the per-run maps and raises run; it
	 * must come before that run's requests, because the callbacks use these maps.
	 */
	public void init() {
		count = 0;
		errors = 0;
		inconsistent = 0;
		exceptions = 0;
		
		dataMap = Collections.synchronizedMap(new HashMap<String,List<ResultSetResponse>>());
		processingTimeMap = Collections.synchronizedMap(new HashMap<String,Long>());
		
		run++;
	}	

	public int getRun() {
		return run;
	}

	public int getCount() {
		return count;
	}

	public int getErrors() {
		return errors;
	}

	public int getInconsistent() {
		return inconsistent;
	}

	public int getExceptions() {
		return exceptions;
	}
}
