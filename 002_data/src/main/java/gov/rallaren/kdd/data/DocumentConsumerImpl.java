/*
 * Tracks document downloads for one batch: it sums chunk sizes per document, counts done callbacks
 * against the expected total, and notifies a waiting listener when all have finished. init begins
 * each run by resetting the counters and the per-run size map. With CHECK_CONSISTENCY_ACROSS_RUNS
 * true, run 1 records each document's total size as a baseline, later runs are compared against
 * it, and the last done of a run writes the baseline sizes to results.log. DocumentImpl passes
 * itself as listener and waits on itself while checking isDone.
 */
package gov.rallaren.kdd.data;

import gov.daltedor.csed.csiir.idr.kdd.dataservice.client.DocumentConsumer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * The DocumentCallback is the callback that is notified concurrently when the document is being sent. 
 * 
 */
public class DocumentConsumerImpl implements DocumentConsumer {
	private static Logger logger = Logger.getLogger(DocumentConsumerImpl.class);
	
	/**
	 * Raised by init, so the first run is 1, and it is the baseline run.
	 */
	private int run;
	/**
	 * Number of documents expected per run, given by the caller.
	 */
	private int total;
	private int count;
	private int errors;
	private int inconsistent;
	private int exceptions;
	
	/**
	 * Object notified when count reaches total.
	 */
	private Object listener;

	/**
	 * Baseline sizes from run 1, kept across init calls and sorted by key string for the dump.
	 */
	private final Map<String,Integer> firstDocumentSizeMap = Collections.synchronizedMap(new TreeMap<String,Integer>());
	/**
	 * Byte totals for the current run by key; init creates it, so init must run before any
	 * callback.
	 */
	private Map<String,Integer> documentSizeMap;
	
	private final String name;
	/**
	 * Creates the documentCallback with the listener of notification when complete
	 * and the total number of files being processed. 
	 * @param name
	 * @param total
	 * @param listener
	 */
	public DocumentConsumerImpl(String name, int total, Object listener) {
		this.name = name;
		this.total = total;
		this.listener = listener;
	}

	/**
	 * Processes the file in a concurrent manner.  
	 * @see gov.daltedor.csed.csiir.idr.kdd.dataservice.client.DocumentConsumer#data(java.lang.String, java.lang.String, byte[])
	 */
	@Override
	public void data(String dataSetId, String documentId, byte[] chunk) {
		String key = dataSetId + ":" + documentId;
		
		logger.info("PERF:RUN=" + run + ":KEY=" + key + ":FILE_CHUNK_SIZE=" + chunk.length);
		
		// Sizes are tracked only when the check is on, so with it off, done always logs the
		// no-document text.
		if(("true".equalsIgnoreCase(System.getProperty("CHECK_CONSISTENCY_ACROSS_RUNS", "false")))) {
			if(documentSizeMap.get(key) == null) {
				documentSizeMap.put(key, chunk.length);
			} else {
				// Chunks add up: 4096 and then 100 leave 4196 for the key.
				documentSizeMap.put(key, chunk.length + documentSizeMap.get(key));
			}
		}
	}
	
	@Override
	public void mimeType(String dataSetId, String documentId, String mimeType) {
		// do nothing
	}	

	/**
	 * Called by the service when a document has been completely sent; the count is incremented synchronized.  
	 * @see gov.daltedor.csed.csiir.idr.kdd.dataservice.client.DocumentConsumer#done(java.lang.String, java.lang.String)
	 */
	@Override
	public void done(String dataSetId, String documentId) {
		String key = dataSetId + ":" + documentId;
		logger.info("PERF:RUN=" + run + ":KEY=" + key + (documentSizeMap.get(key) == null ? "NO document ..." : ":FILE_SIZE=" + documentSizeMap.get(key)));
	
		// Exceptions here are logged and dropped, so the counting and notify below still happen.
		try {
			if(("true".equalsIgnoreCase(System.getProperty("CHECK_CONSISTENCY_ACROSS_RUNS", "false")))) {			
					// Run 1 keeps the total as the baseline, or null if nothing arrived.
					if(run == 1) {
						firstDocumentSizeMap.put(key, documentSizeMap.get(key));
					} else {
						Integer firstSize = firstDocumentSizeMap.get(key); 
						Integer newSize = documentSizeMap.get(key);
						
						// These branches are chained, so each key adds at most one inconsistency:
						// a size present in only one run, or two sizes that differ by value; two
						// nulls count as consistent.
						if((firstSize == null) && (newSize != null)) {
							logger.error("ERROR_INCONSISTENT:RUN=" + run + ":KEY=" + key + ":" + firstSize + ":" + newSize);
							synchronized(this) {
								inconsistent++;
							}
						} else if((firstSize != null) && (newSize == null)) {
							logger.error("ERROR_INCONSISTENT:RUN" + run + ":KEY=" + key + ":" + firstSize + ":" + newSize);
							synchronized(this) {
								inconsistent++;
							}
						} else if((firstSize != null) && !firstSize.equals(newSize)) {
							logger.error("ERROR_INCONSISTENT:RUN" + run + ":KEY=" + key + ":" + firstSize + ":" + newSize);
							synchronized(this) {
								inconsistent++;
							}
						}
					} 
			}
		} catch (Exception e) {
			// swallow it so it doesn't cause errors ...
			logger.error("PERF:SEVERE:RUN=" + run, e);
		} 
				
		// The increment and the check share the lock, so only one call per run sees count equal
		// total.
		synchronized(this) {
			count++;
			if(count == total) {
				if(("true".equalsIgnoreCase(System.getProperty("CHECK_CONSISTENCY_ACROSS_RUNS", "false")))) {
					PrintWriter writer = null;
					try {
						// Uses the same file name as the data consumer; each dump replaces the
						// file.
						writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream("results.log"), "utf-8"));
						for(Map.Entry<String,Integer> e : firstDocumentSizeMap.entrySet()) {
							// A key from another data set throws here; the catch below logs it,
							// which stops the dump.
							if(e.getKey().indexOf(dataSetId + ":") == -1) {
								throw new RuntimeException("should never happen");
							}
							
							// Takes the text after the first colon, e.g. "ds1:a.txt" gives
							// "a.txt".
							String docId = e.getKey().substring(e.getKey().indexOf(':') + 1);
							
							writer.print("DATASET_ID=");
							writer.print(dataSetId);
							writer.print(":DOC_ID=");
							writer.print(docId);
							
							// A null size means run 1 received no chunks for that document.
							if(e.getValue() != null) {
								writer.println(":FILE_SIZE=" + e.getValue());
							} else {
								writer.println(":FILE_SIZE=NONE (null)");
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
							// checkError reports write failures that PrintWriter would otherwise
							// hide.
							if(writer.checkError()) {
								logger.error("PERF:IOE:OCCURED WHEN DUMPING RESULTS");
							}
						}
					}
				}
				
				// The listener's monitor must be held to notify it.
				synchronized(listener) {
					listener.notify();
				}
			}
		}
	}

	/**
	 * Writes a simply exception and higher if debug enabled
	 * @see gov.daltedor.csed.csiir.idr.kdd.dataservice.client.DocumentConsumer#exception(java.lang.String, java.lang.String, java.lang.Exception)
	 */
	@Override
	public void exception(String dataSetId, String documentId, Exception ex) {
		// The stack trace is logged only at debug level; otherwise the message alone goes out at
		// error level.
		if(logger.isDebugEnabled()) {
			logger.debug("ERROR_CALLBACK_EXCEPTION:" + dataSetId + ":" + documentId + ex.getMessage(), ex);
		} else {
			logger.error("ERROR_CALLBACK_EXCEPTION:" + dataSetId + ":" + documentId + ex.getMessage());
		}
		synchronized(this) {
			exceptions++;
		}
	}

	/**
	 * Lets the callback know what error came from the service; any code other than 200 is counted as an error.
	 * @see gov.daltedor.csed.csiir.idr.kdd.dataservice.client.DocumentConsumer#httpResponseCode(java.lang.String, java.lang.String, int)
	 */
	@Override
	public void httpResponseCode(String dataSetId, String documentId, int code) {
		// Any code other than 200 counts as one error.
		if(code != 200) {
			logger.error("ERROR_HTTP_CODE:" + dataSetId + ":" + documentId + ":HTTP_CODE=" + code);
			synchronized(this) {
				errors++;
			}
		}
	}

	/**
	 * True once done has been called total times this run; with a total of zero, it is true right
	 * after init.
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
	 * Begins a run; the baseline map survives, so run 1's sizes are compared in every later run.
	 */
	public void init() {
		count = 0;
		errors = 0;
		inconsistent = 0;
		exceptions = 0;
		
		documentSizeMap = Collections.synchronizedMap(new HashMap<String,Integer>());
		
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
