/*
 * Runs a single-threaded TCP command server that a conductor uses to build and drive test runners
 * against a data service. main copies a properties file into system properties, binds the
 * listening socket through init, then hands control to start. start handles one connection at a
 * time: it reads one line, parses a command word, replies with one line and closes the connection.
 * An init command picks one of the initTest* factories by reflection, and the Tester it returns is
 * kept across connections so that a later run command executes it. The factories load a word or id
 * list with readFile and turn it into queries through QueryUtil.
 */
package gov.rallaren.kdd.data;

import gov.daltedor.csed.csiir.idr.kdd.dataservice.server.models.DataSetQueryRequest.QueryNode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class Musician {
	private static Logger logger = Logger.getLogger(Musician.class);

	/**
	 * Command verbs of the line protocol. A reply prints the constant's name, e.g. INIT, because
	 * toString is not overridden.
	 */
	enum Operation {
		INIT("init"),
		RUN("run"),
		EXIT("exit"),
		UNSUPPORTED("unsupported");

		private String op;

		Operation(String op) {
			this.op = op;
		}

		/**
		 * Matching is case-insensitive. Any other word, including null, maps to UNSUPPORTED rather
		 * than failing.
		 */
		static Operation fromString(String operation) {
			if ("init".equalsIgnoreCase(operation)) {
				return INIT;
			} else if ("run".equalsIgnoreCase(operation)) {
				return RUN;
			} else if ("exit".equalsIgnoreCase(operation)) {
				return EXIT;
			}
			return UNSUPPORTED;
		}
	}

	/**
	 * Listening socket bound by init, so start must not be called before init.
	 */
	private ServerSocket acceptSocket;
	/**
	 * Host name and port, e.g. host1:9000, appended after '@' to every tester name built below.
	 */
	private String name;

	public Musician() {
	}

	/**
	 * Binds the listening port and must run before start. A port that cannot be bound raises
	 * IOException here.
	 */
	public void init(int port) throws IOException {
		logger.info("Initializing musician with port " + port);
		this.acceptSocket = new ServerSocket(port);
		this.acceptSocket.setReuseAddress(true);
		this.name = InetAddress.getLocalHost().getHostName() + ":" + port;
	}

	/**
	 * Builds a tester by the same reflective naming rule as INIT, without the socket protocol:
	 * "TestKeywordQuery" resolves to initTestKeywordQuery. Only the three-argument factories are
	 * reachable here, and a name with no matching method throws NoSuchMethodException.
	 */
	public Tester initTester(String method, String dataSetId, String dictionary, int numRequests) throws Exception {
		Method m = Musician.class.getMethod("init" + method, new Class[]{String.class, String.class, Integer.class});
		return (Tester) m.invoke(this, dataSetId, dictionary, numRequests);
	}

	/**
	 * Serves connections forever, one at a time. tester lives outside the loop, so the tester set
	 * by one INIT connection is the one a later RUN connection executes, and a new INIT replaces
	 * it. RUN blocks inside this loop until the run finishes, so no other command is accepted
	 * meanwhile.
	 */
	public void start() {
		Tester tester = null;
		while (true) {
			Socket conn = null;
			try {
				logger.debug("ACCEPTING connection ...");
				// An accept failure is logged, and the loop waits for the next connection.
				conn = acceptSocket.accept();
				logger.debug("GOT connection=" + conn);
			} catch (IOException e) {
				logger.error("ERROR occured while accepting connection ...", e);
				continue;
			}
			String line = null;
			OutputStream os = null;
			try {
				// Only the first line of each connection is read; any further input is ignored.
				BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				line = br.readLine();
				os = conn.getOutputStream();
			} catch (IOException e) {
				logger.error("ERROR occured while reading command ...", e);
				// On a read failure the connection is closed without any reply.
				try {
					conn.close();
				} catch (IOException e1) {
				}
				conn = null;
				continue;
			}
			logger.debug("GOT COMMAND:" + line);
			String resp = "OK";
			// a connection closed before sending a line is treated as an empty command
			StringTokenizer st = new StringTokenizer(line == null ? "" : line);
			Operation operation = null;
			if (st.hasMoreTokens()) {
				operation = Operation.fromString(st.nextToken());
				logger.debug("COMMAND=" + operation);
				switch (operation) {
					case INIT:
						try {
							// Expected tokens are the method name, data set id, dictionary or file
							// name, count and an optional field. A missing token throws
							// NoSuchElementException and a non-numeric count throws
							// NumberFormatException; both are caught below and sent back as an
							// ERROR reply.
							String method = st.nextToken();
							String dataSetId = st.nextToken();
							String dictionary = st.nextToken();
							int numRequests = Integer.valueOf(st.nextToken());
							// A fifth token selects the four-parameter overload, which only the
							// range factories have. For example, "init TestRangeQuery ds1
							// words.txt 10 date" calls initTestRangeQuery with ds1, words.txt, 10
							// and date.
							if (st.hasMoreTokens()) {
								String field = st.nextToken();
								Method m = Musician.class.getMethod("init" + method, new Class[]{String.class, String.class, Integer.class, String.class});
								tester = (Tester) m.invoke(this, dataSetId, dictionary, numRequests, field);
							} else {
								Method m = Musician.class.getMethod("init" + method, new Class[]{String.class, String.class, Integer.class});
								tester = (Tester) m.invoke(this, dataSetId, dictionary, numRequests);
							}
						} catch (Exception e) {
							logger.error("INIT", e);
							// The exception message is appended with no separator. tester keeps
							// its previous value because the assignment never ran.
							resp = "ERROR:COMMAND NOT SUPPORTED" + e.getMessage();
						}
						break;
					case RUN:
						try {
							if (tester != null) {
								tester.run();
							} else {
								logger.info("Tester not initialized ...");
								resp = "INIT must first be called ...";
							}
						} catch (Exception e) {
							logger.error("RUN", e);
							resp = "ERROR:" + e.getMessage();
						}
						break;
					case EXIT:
						// EXIT only replies here; the process stops after the reply is sent and
						// the socket is closed.
						break;
					default:
						resp = "operation unsupported ...";
				}
			}

			// The reply is one line of the form OPERATION:message, e.g. RUN:OK or
			// UNSUPPORTED:operation unsupported .... A blank or absent line gets a usage line
			// instead.
			PrintWriter pw = new PrintWriter(os);
			if (operation != null) {
				pw.print(operation);
				pw.print(":");
				pw.println(resp);
			} else {
				pw.println("Must a provide operation [init|run|exit]");
			}
			pw.flush();
			// PrintWriter does not throw on I/O errors, so checkError is the only place a failed
			// write shows up. The failure is logged, and the loop goes on.
			if (pw.checkError()) {
				logger.error("Errored occured writing response to conductor ...");
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (IOException e) {
				}
			}
			// Exit runs only after the reply and the close, so the conductor still receives
			// EXIT:OK.
			if (operation == Operation.EXIT) {
				System.exit(0);
			}
		}
	}

	/**
	 * Resolves a name first as a filesystem path, then as a classpath resource relative to this
	 * class's package. The stream is closed whether FileUtil.read returns or throws.
	 */
	private List<String> readFile(String fileName) throws Exception {
		InputStream is = null;
		if (new File(fileName).exists()) {
			is = new FileInputStream(fileName);
		} else {
			is = getClass().getResourceAsStream(fileName);
			if (is == null) {
				throw new IOException("unable to read " + fileName);
			}
		}
		try {
			return FileUtil.read(is);
		} finally {
			is.close();
		}
	}

	/**
	 * The id file must hold no duplicates, which is checked by comparing the list size with its
	 * HashSet size: ids a, b, a give 3 versus 2 and fail. A negative size keeps every id.
	 * Otherwise the first size ids are kept in file order, so size must not exceed the id count,
	 * and 0 yields an empty list.
	 */
	public DocumentImpl initTestDocument(String dataSetId, String docIdFileName, Integer size) throws Exception {
		List<String> docIds = readFile(docIdFileName);
		// ensure docIds does not contain any duplicates
		Set<String> set = new HashSet<String>(docIds);
		if (set.size() != docIds.size()) {
			throw new Exception("docIdFile contains duplicate document ids. This is not allowed.");
		}
		if (size >= 0) {
			List<String> firstDocIds = new ArrayList<String>();
			for (int i = 0; i < size; i++) {
				firstDocIds.add(docIds.get(i));
			}
			docIds = firstDocIds;
		}
		return new DocumentImpl("DocumentTester@" + name, dataSetId, docIds);
	}

	/**
	 * Range factories take an extra field name and are reached only when INIT supplies a fifth
	 * token. A negative size means the whole dictionary: -1 with a 500-word file requests 500
	 * queries.
	 */
	public RecordCountImpl initTestRangeRecordCount(String dataSetId, String dictionaryName, Integer size, String field) throws Exception {
		List<String> dictionary = readFile(dictionaryName);
		List<QueryNode> queries = QueryUtil.createRangeQueries(field, dictionary, size < 0 ? dictionary.size() : size);
		return new RecordCountImpl("RangeRecordCountTester@" + name, dataSetId, queries);
	}

	public DataImpl initTestRangeQuery(String dataSetId, String dictionaryName, Integer size, String field) throws Exception {
		List<String> dictionary = readFile(dictionaryName);
		List<QueryNode> queries = QueryUtil.createRangeQueries(field, dictionary, size < 0 ? dictionary.size() : size);
		return new DataImpl("RangeQueryTester@" + name, dataSetId, null, queries);
	}

	/**
	 * The remaining factories share one pattern: read the dictionary and build size queries of one
	 * kind, where a negative size means all words. The queries are wrapped in a RecordCountImpl or
	 * DataImpl named after the kind plus this instance's name, and the DataImpl variants pass null
	 * as their third argument.
	 */
	public RecordCountImpl initTestFuzzyRecordCount(String dataSetId, String dictionaryName, Integer size) throws Exception {
		List<String> dictionary = readFile(dictionaryName);
		List<QueryNode> queries = QueryUtil.createFuzzyQueries(dictionary, size < 0 ? dictionary.size() : size);
		return new RecordCountImpl("FuzzyRecordCountTester@" + name, dataSetId, queries);
	}

	public DataImpl initTestFuzzyQuery(String dataSetId, String dictionaryName, Integer size) throws Exception {
		List<String> dictionary = readFile(dictionaryName);
		List<QueryNode> queries = QueryUtil.createFuzzyQueries(dictionary, size < 0 ? dictionary.size() : size);
		return new DataImpl("FuzzyQueryTester@" + name, dataSetId, null, queries);
	}

	public RecordCountImpl initTestWildcardRecordCount(String dataSetId, String dictionaryName, Integer size) throws Exception {
		List<String> dictionary = readFile(dictionaryName);
		List<QueryNode> queries = QueryUtil.createWildcardQueries(dictionary, size < 0 ? dictionary.size() : size);
		return new RecordCountImpl("WildcardRecordCountTester@" + name, dataSetId, queries);
	}

	public DataImpl initTestWildcardQuery(String dataSetId, String dictionaryName, Integer size) throws Exception {
		List<String> dictionary = readFile(dictionaryName);
		List<QueryNode> queries = QueryUtil.createWildcardQueries(dictionary, size < 0 ? dictionary.size() : size);
		return new DataImpl("WildcardQueryTester@" + name, dataSetId, null, queries);
	}

	public RecordCountImpl initTestKeywordRecordCount(String dataSetId, String dictionaryName, Integer size) throws Exception {
		List<String> dictionary = readFile(dictionaryName);
		List<QueryNode> queries = QueryUtil.createSimpleQueries(dictionary, size < 0 ? dictionary.size() : size);
		return new RecordCountImpl("KeywordRecordCountTester@" + name, dataSetId, queries);
	}

	public DataImpl initTestKeywordQuery(String dataSetId, String dictionaryName, Integer size) throws Exception {
		List<String> dictionary = readFile(dictionaryName);
		List<QueryNode> queries = QueryUtil.createSimpleQueries(dictionary, size < 0 ? dictionary.size() : size);
		return new DataImpl("KeywordQueryTester@" + name, dataSetId, null, queries);
	}

	public RecordCountImpl initTestAndRecordCount(String dataSetId, String dictionaryName, Integer size) throws Exception {
		List<String> dictionary = readFile(dictionaryName);
		List<QueryNode> queries = QueryUtil.createAndQueries(dictionary, size < 0 ? dictionary.size() : size);
		return new RecordCountImpl("AndRecordCountTester@" + name, dataSetId, queries);
	}

	public DataImpl initTestAndQuery(String dataSetId, String dictionaryName, Integer size) throws Exception {
		List<String> dictionary = readFile(dictionaryName);
		List<QueryNode> queries = QueryUtil.createAndQueries(dictionary, size < 0 ? dictionary.size() : size);
		return new DataImpl("AndQueryTester@" + name, dataSetId, null, queries);
	}

	public RecordCountImpl initTestOrRecordCount(String dataSetId, String dictionaryName, Integer size) throws Exception {
		List<String> dictionary = readFile(dictionaryName);
		List<QueryNode> queries = QueryUtil.createOrQueries(dictionary, size < 0 ? dictionary.size() : size);
		return new RecordCountImpl("OrRecordCountTester@" + name, dataSetId, queries);
	}

	public DataImpl initTestOrQuery(String dataSetId, String dictionaryName, Integer size) throws Exception {
		List<String> dictionary = readFile(dictionaryName);
		List<QueryNode> queries = QueryUtil.createOrQueries(dictionary, size < 0 ? dictionary.size() : size);
		return new DataImpl("OrQueryTester@" + name, dataSetId, null, queries);
	}

	public RecordCountImpl initTestNotRecordCount(String dataSetId, String dictionaryName, Integer size) throws Exception {
		List<String> dictionary = readFile(dictionaryName);
		List<QueryNode> queries = QueryUtil.createNotQueries(dictionary, size < 0 ? dictionary.size() : size);
		return new RecordCountImpl("NotRecordCountTester@" + name, dataSetId, queries);
	}

	public DataImpl initTestNotQuery(String dataSetId, String dictionaryName, Integer size) throws Exception {
		List<String> dictionary = readFile(dictionaryName);
		List<QueryNode> queries = QueryUtil.createNotQueries(dictionary, size < 0 ? dictionary.size() : size);
		return new DataImpl("NotQueryTester@" + name, dataSetId, null, queries);
	}

	/**
	 * Expects the port as the first argument. musician.properties in the working directory takes
	 * precedence over the classpath copy, and every entry becomes a system property before the
	 * server starts. Any startup failure, including a missing or non-numeric port, is logged and
	 * main returns without serving.
	 */
	public static void main(String[] args) {
		try {
			int port = Integer.valueOf(args[0]);

			InputStream is = null;
			if (new File("musician.properties").exists()) {
				is = new FileInputStream("musician.properties");
			} else {
				is = Musician.class.getResourceAsStream("musician.properties");
			}
			Properties props = new Properties();
			props.load(is);
			for (Map.Entry<Object, Object> e : props.entrySet()) {
				System.setProperty((String) e.getKey(), (String) e.getValue());
				logger.info("SETTING PROPERTY:" + e.getKey() + "=" + e.getValue());
			}
			is.close();
			Musician musician = new Musician();
			musician.init(port);
			musician.start();
		} catch (Exception e) {
			logger.error("ERROR starting musician", e);
		}
	}
}
