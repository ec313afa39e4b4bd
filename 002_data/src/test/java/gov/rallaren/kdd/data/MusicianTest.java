/*
 * Drives a Musician through its line-based socket protocol, while a DataServiceStub HTTP server
 * answers from the files under ../stubs/data. That server is started once per class on a port the
 * OS chooses. A log4j appender on the root logger copies every rendered message into a shared
 * list, and the tests check values summed from those messages per request or document id. Each
 * test gets a fresh musician on its own port, running on a daemon thread. The exit test instead
 * starts one in a child JVM, because it checks that exit ends the whole process.
 */
package gov.rallaren.kdd.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import gov.daltedor.csed.csiir.idr.kdd.dataservice.stub.DataServiceStub;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * A musician driven over its socket, its testers running against the stand-in for the data
 * service started in-process on a free port.
 */
public class MusicianTest {
	private static final String DATA_SET = "a131fed5-bab1-3bf6-af68-088b6c684057";
	private static final String KEYWORDS = DATA_SET + "-keyword.txt";
	private static final File DATA = new File("../stubs/data");

	private static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
	private static HttpServer server;

	private Musician musician;
	private int port;

	@BeforeClass
	public static void startStandIn() throws Exception {
		// Port 0 lets the server bind any free port; the real port is read back to build the
		// SERVER_URI system property.
		server = DataServiceStub.start(0, DATA);
		System.setProperty("SERVER_URI", "http://localhost:" + server.getAddress().getPort() + "/KDDDataService/resources");
		// The appender needs no layout and keeps only the rendered message text, so the patterns
		// in logged match message bodies, not the level or logger name.
		Logger.getRootLogger().addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				messages.add(event.getRenderedMessage());
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		});
	}

	@AfterClass
	public static void stopStandIn() {
		server.stop(0);
		// The property is cleared so later test classes in the same JVM do not see it.
		System.clearProperty("SERVER_URI");
	}

	@Before
	public void startMusician() throws Exception {
		// messages is static, so it is cleared for each test to keep one test's log lines out of
		// the next test's sums.
		messages.clear();
		port = freePort();
		musician = new Musician();
		musician.init(port);
		// start runs on its own thread so the test thread can go on sending commands; as a daemon
		// thread it does not keep the JVM alive after the tests.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				musician.start();
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Binding port 0 and closing the socket gives a port number the OS just found free, which the
	 * musician then binds.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Each command uses its own connection: the line is written with autoflush, and the single
	 * answer line is returned, or null if the musician closes without answering.
	 */
	private static String send(int port, String line) throws Exception {
		try (Socket socket = new Socket("localhost", port)) {
			PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
			out.println(line);
			return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
		}
	}

	/**
	 * The assertions after a run read the log at once, so they rely on RUN:OK arriving only after
	 * the testers have logged.
	 */
	private void initAndRun(String init) throws Exception {
		assertEquals("INIT:OK", send(port, init));
		assertEquals("RUN:OK", send(port, "run"));
	}

	/**
	 * Sums what the consumers logged as marker=value, by request or document id.
	 */
	private static Map<String, Integer> logged(String marker) {
		// Matches, for example, "KEY=<data set>:fr-01:FILE_CHUNK_SIZE=4096", where group 1 is the
		// id and group 2 the number. Repeated ids are summed, so chunks of 4096 and 100 for fr-01
		// give 4196.
		Pattern pattern = Pattern.compile("KEY=" + DATA_SET + ":([^:]+):" + marker + "=(\\d+)");
		Map<String, Integer> values = new HashMap<String, Integer>();
		// Iterating a synchronizedList requires holding its lock, since the appender may add
		// messages from other threads meanwhile.
		synchronized (messages) {
			for (String message : messages) {
				Matcher m = pattern.matcher(message);
				if (m.find()) {
					Integer sum = values.get(m.group(1));
					values.put(m.group(1), Integer.parseInt(m.group(2)) + (sum == null ? 0 : sum));
				}
			}
		}
		return values;
	}

	/**
	 * Takes keys and values in turn, so map("0", 3, "1", 2) gives {0=3, 1=2}; an odd argument
	 * count throws ArrayIndexOutOfBoundsException.
	 */
	private static Map<String, Integer> map(Object... keysAndValues) {
		Map<String, Integer> map = new HashMap<String, Integer>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], (Integer) keysAndValues[i + 1]);
		}
		return map;
	}

	@Test
	public void keywordQueryTestGetsEachQuerysRecords() throws Exception {
		initAndRun("init TestKeywordQuery " + DATA_SET + " " + KEYWORDS + " 3");
		assertEquals(map("0", 3, "1", 2, "2", 2), logged("NUM_OF_RECORDS"));
		assertEquals(3, logged("PROCESSING_TIME").size());
	}

	@Test
	public void notRecordCountTestCountsTheOtherRecords() throws Exception {
		initAndRun("init TestNotRecordCount " + DATA_SET + " " + KEYWORDS + " 2");
		// These NOT counts pair with the keyword counts of the other tests: 3 + 13 and 2 + 14 both
		// make 16.
		assertEquals(map("0", 13, "1", 14), logged("MATCHING_RECORDS"));
	}

	@Test
	public void fuzzyRecordCountTestCountsTheMatches() throws Exception {
		initAndRun("init TestFuzzyRecordCount " + DATA_SET + " " + KEYWORDS + " 2");
		assertEquals(map("0", 3, "1", 2), logged("MATCHING_RECORDS"));
	}

	@Test
	public void documentTestReceivesEveryByte() throws Exception {
		// The id file is passed as a path under the data folder; the bytes logged for each
		// document, summed over its chunks, must equal that document file's length.
		initAndRun("init TestDocument " + DATA_SET + " " + new File(DATA, DATA_SET + "-docids.txt").getPath() + " 2");
		Map<String, Integer> sizes = new HashMap<String, Integer>();
		for (String id : new String[] { "fr-01", "fr-02" }) {
			sizes.put(id, (int) new File(DATA, DATA_SET + "/documents/" + id + ".txt").length());
		}
		assertEquals(sizes, logged("FILE_CHUNK_SIZE"));
	}

	@Test
	public void rangeQueryTestOnAFieldIsARangeTester() throws Exception {
		String years = new File(DATA, DATA_SET + "-year.txt").getPath();
		// The fifth argument names the field to query; the direct initTestRangeQuery call checks
		// which consumer that init builds.
		initAndRun("init TestRangeQuery " + DATA_SET + " " + years + " 3 year");
		assertEquals(map("0", 1, "1", 3, "2", 6), logged("NUM_OF_RECORDS"));
		assertTrue(musician.initTestRangeQuery(DATA_SET, years, 1, "year").getConsumer().toString().startsWith("NAME=RangeQueryTester@"));
	}

	@Test
	public void secondRunIsComparedWithTheFirst() throws Exception {
		File results = new File("results.log");
		// With this property set, the two runs must agree (no ERROR_INCONSISTENT) and results.log
		// must be written; finally clears the property and deletes the file so other tests start
		// without them.
		System.setProperty("CHECK_CONSISTENCY_ACROSS_RUNS", "true");
		try {
			initAndRun("init TestOrQuery " + DATA_SET + " " + KEYWORDS + " 2");
			assertEquals("RUN:OK", send(port, "run"));
			for (String message : messages) {
				assertFalse(message, message.contains("ERROR_INCONSISTENT"));
			}
			String written = new String(Files.readAllBytes(results.toPath()), "utf-8");
			// The first record shows the request's queue: the OR operator, then each keyword leaf
			// as its type, its field (null when none was named) and its value.
			assertTrue(written, written.startsWith("DATASET_ID=" + DATA_SET + ":REQUEST_ID=0:QUEUE=[BINARY_OPERATOR, OR, KEYWORD, null, river, KEYWORD, null, river]"));
			assertTrue(written, written.contains("\t\tid:fr-01"));
		} finally {
			System.clearProperty("CHECK_CONSISTENCY_ACROSS_RUNS");
			results.delete();
		}
	}

	@Test
	public void commandsItCannotServeAreAnswered() throws Exception {
		// Each command the musician cannot serve still gets exactly one answer line: run before
		// init, an unknown operation, an empty line, and an init naming a test type it does not
		// know.
		assertEquals("RUN:INIT must first be called ...", send(port, "run"));
		assertEquals("UNSUPPORTED:operation unsupported ...", send(port, "dance"));
		assertEquals("Must a provide operation [init|run|exit]", send(port, ""));
		assertTrue(send(port, "init TestNoSuchQuery " + DATA_SET + " " + KEYWORDS + " 1").startsWith("INIT:ERROR:COMMAND NOT SUPPORTED"));
	}

	@Test
	public void exitEndsTheProcess() throws Exception {
		int childPort = freePort();
		// This runs a separate JVM on the same class path, whose exit value must be 0 after exit;
		// its output goes to a log file under target.
		Process child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), Musician.class.getName(), String.valueOf(childPort))
				.redirectErrorStream(true).redirectOutput(new File("target/musician-exit.log")).start();
		try {
			String answer = null;
			// Retries up to 100 times, 100 ms apart (about ten seconds), while the child is still
			// starting and refusing connections.
			for (int i = 0; answer == null && i < 100; i++) {
				try {
					answer = send(childPort, "exit");
				} catch (java.net.ConnectException notYet) {
					Thread.sleep(100);
				}
			}
			assertEquals("EXIT:OK", answer);
			assertTrue(child.waitFor(20, TimeUnit.SECONDS));
			assertEquals(0, child.exitValue());
		} finally {
			child.destroy();
		}
	}
}
