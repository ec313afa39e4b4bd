/*
 * Collects asynchronous record-count callbacks for one batch of dataset queries. It keeps per-run
 * tallies of completed requests, non-200 HTTP codes, callback exceptions and mismatches between
 * runs. init must be called before each run: it raises the run number and creates a fresh per-run
 * map of summed matching-record totals. When the CHECK_CONSISTENCY_ACROSS_RUNS property is "true",
 * run 1's totals become a baseline, later runs are compared against it, and the baseline is
 * written to results.log as each run ends. The done call that brings the count to the request
 * total notifies the listener object, which the caller waits on.
 */
package gov.rallaren.kdd.data;

import gov.daltedor.csed.csiir.idr.kdd.dataservice.client.RecordCountConsumer;
import gov.daltedor.csed.csiir.idr.kdd.dataservice.server.models.DataSetQueryRequest;
import gov.daltedor.csed.csiir.idr.kdd.dataservice.server.models.RecordCountResponse;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class RecordCountConsumerImpl implements RecordCountConsumer {

	private static Logger logger = Logger
			.getLogger(RecordCountConsumerImpl.class);

	/**
	 * Run number, starting at 0 and raised by init, so the first run is 1.
	 */
	private int run;
	/**
	 * Number of requests expected per run, taken from the request list; count reaching it ends the
	 * run.
	 */
	private int total;
	private int count;
	private int errors;
	private int inconsistent;
	private int exceptions;

	/**
	 * Monitor that done notifies once every request has finished; the caller must wait on this
	 * same object.
	 */
	private Object listener;

	/**
	 * Run 1 totals keyed "dataSetId:requestId", kept across runs as the baseline; the TreeMap
	 * orders them by key string, so "ds:10" sorts before "ds:2".
	 */
	private final Map<String, Long> firstTotalMatchingRecordMap = Collections
			.synchronizedMap(new TreeMap<String, Long>());

	/**
	 * Replaced by init each run; it is null before the first init, so callbacks require init to
	 * have been called.
	 */
	private Map<String, Long> totalMatchingRecordMap;

	/**
	 * Maps query id to queue name, filled only when the consistency check is on and read only when
	 * writing results.log.
	 */
	private final Map<String, String> dataRequestMap = new HashMap<String, String>();

	private final String name;

	public RecordCountConsumerImpl(String name,
			List<DataSetQueryRequest> dataRequests, Object listener) {
		this.name = name;
		this.total = dataRequests.size();
		this.listener = listener;
		if ("true".equalsIgnoreCase(System.getProperty(
				"CHECK_CONSISTENCY_ACROSS_RUNS", "false"))) {
			for (DataSetQueryRequest dataRequest : dataRequests) {
				dataRequestMap.put(dataRequest.getQueryId(),
						dataRequest.getQueue().toString());
			}
		}
	}

	@Override
	public void recordCount(String dataSetId, String requestId,
			RecordCountResponse response) {

		// Keys combine dataset and request id, e.g. "ds1:3".
		String key = dataSetId + ":" + requestId;

		logger.info("PERF:RUN=" + run + ":KEY=" + key + ":MATCHING_RECORDS="
				+ response.getTotalMatchingRecords() + ":PROCESSING_TIME="
				+ response.getQueryProcessingTime());

		if ("true".equalsIgnoreCase(System.getProperty(
				"CHECK_CONSISTENCY_ACROSS_RUNS", "false"))) {

			// One request may deliver several responses, and their counts are summed, e.g. 30 then
			// 12 gives 42.
			if (totalMatchingRecordMap.get(key) == null) {
				totalMatchingRecordMap.put(key,
						response.getTotalMatchingRecords());
			} else {
				totalMatchingRecordMap.put(key, totalMatchingRecordMap.get(key)
						+ response.getTotalMatchingRecords());
			}
		}

	}

	@Override
	public void done(String dataSetId, String requestId) {

		String key = dataSetId + ":" + requestId;

		logger.info("PERF:RUN="
				+ run
				+ ":KEY="
				+ key
				+ (totalMatchingRecordMap.get(key) == null ? ":No records"
						: "TOTAL_MATCHING_RECORDS="
								+ totalMatchingRecordMap.get(key)));

		if ("true".equalsIgnoreCase(System.getProperty(
				"CHECK_CONSISTENCY_ACROSS_RUNS", "false"))) {
			// Run 1 records the baseline, storing null for a request that got no responses.
			if (run == 1) {
				firstTotalMatchingRecordMap.put(key, totalMatchingRecordMap
						.get(key));
			} else {
				Long firstSize = firstTotalMatchingRecordMap.get(key);
				Long newSize = totalMatchingRecordMap.get(key);
				if (logger.isDebugEnabled()) {
					logger.debug(key + ":" + firstSize + ":" + newSize);					
				}
				// A mismatch is counted when exactly one side is null, or both are set and differ,
				// e.g. baseline 42 against 40 this run; both null counts as consistent.
				if (firstSize == null && newSize != null) {
					logger.error("ERROR_INCONSISTENT:RUN=" + run + ":KEY="
							+ key + ":" + firstSize + ":" + newSize);
					synchronized (this) {
						inconsistent++;
					}
				} else if (firstSize != null && newSize == null) {
					logger.error("ERROR_INCONSISTENT:RUN=" + run + ":KEY="
							+ key + ":" + firstSize + ":" + newSize);
					synchronized (this) {
						inconsistent++;
					}
				} else if (firstSize != null && !firstSize.equals(newSize)) {
					logger.error("ERROR_INCONSISTENT:RUN=" + run + ":KEY="
							+ key + ":" + firstSize + ":" + newSize);
					synchronized (this) {
						inconsistent++;
					}
				}
			}
		}

		// The increment and the completion check share one lock, so only one done call sees count
		// equal total.
		synchronized (this) {
			count++;
			if (count == total) {

				if ("true".equalsIgnoreCase(System.getProperty(
						"CHECK_CONSISTENCY_ACROSS_RUNS", "false"))) {
					PrintWriter writer = null;
					try {
						writer = new PrintWriter(new OutputStreamWriter(
								new FileOutputStream("results.log"), "utf-8"));
						for (Map.Entry<String, Long> e : firstTotalMatchingRecordMap
								.entrySet()) {
							// Every baseline key must carry this dataset id, since one consumer
							// serves a single dataset.
							if (e.getKey().indexOf(dataSetId + ":") == -1) {
								throw new RuntimeException("should never happen");
							}
							// Strips the dataset prefix, so "ds1:3" yields request id "3" for the
							// queue lookup.
							String queryId = e.getKey().substring(
									e.getKey().indexOf(':') + 1);

							writer.print("DATASET_ID=");
							writer.print(dataSetId);
							writer.print(":REQUEST_ID=");
							writer.print(queryId);
							writer.print(":QUEUE=");
							writer.print(dataRequestMap.get(queryId));
							if (e.getValue() != null) {
								writer.println(":TOTAL_MATCHING_RECORDS="
										+ e.getValue());
							} else {
								writer.println(":TOTAL_MATCHING_RECORDS=NONE");
							}
						}
						writer.flush();
					} catch (IOException ioe) {
						logger.error("PERF:IO:OCCURED WHEN DUMPING RESULTS");
					} catch (Exception e) {
						logger.error("PERF:SEVERE:OCCURED WHEN DUMPING RESULTS",e);
					} finally {
						if (writer != null) {
							writer.close();
							// PrintWriter does not throw on write errors, so checkError after
							// close is what reports them.
							if (writer.checkError()) {
								logger.error("PERF:IOE:OCCURED WHEN DUMPING RESULTS");
							}
						}
					}
				}

				// Wakes the thread waiting on the listener; notify requires holding the listener's
				// monitor.
				synchronized (listener) {
					listener.notify();
				}
			}
		}

	}

	@Override
	public void exception(String dataSetId, String requestId, Exception e) {
		
		// At debug level the stack trace is logged; otherwise only the message is logged as an
		// error.
		if (logger.isDebugEnabled()) {
			logger.debug("ERROR_CALLBACK_EXCEPTION:" + dataSetId + ":"
					+ requestId+e.getMessage(), e);
		} else {
			logger.error("ERROR_CALLBACK_EXCEPTION:" + dataSetId + ":"
					+ requestId+e.getMessage());			
		}
		
		synchronized (this) {
			exceptions++;
		}
	}

	@Override
	public void httpResponseCode(String dataSetId, String requestId,
			int httpCode) {
		// Only 200 counts as success; any other code is logged and counted.
		if (httpCode != 200) {
			logger.error("ERROR_HTTP_CODE:" + dataSetId + ":"
					+ requestId + ":HTTP_CODE=" + httpCode);
			synchronized (this) {
				errors++;
			}
		}
	}

	/**
	 * Read without the lock; the waiting caller polls it after each wakeup or timeout.
	 */
	public boolean isDone() {
		return count == total;
	}
	
	public String toString() {
		return "NAME=" + name + " [COUNT=" + count + ":TOTAL=" + total
				+ ":HTTP_CODE_NOT_OK=" + errors
				+ ":INCONSISTENT=" + inconsistent
				+ ":CALLBACK_EXCEPTIONS=" + exceptions + "]";
	}

	/**
	 * Resets per-run counters and starts a fresh totals map but keeps the baseline, so comparisons
	 * span all runs of this instance.
	 */
	public void init() {
		this.count = 0;
		this.errors = 0;
		this.inconsistent = 0;
		this.exceptions = 0;
		this.run++;
		totalMatchingRecordMap = Collections
			.synchronizedMap(new HashMap<String, Long>());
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
