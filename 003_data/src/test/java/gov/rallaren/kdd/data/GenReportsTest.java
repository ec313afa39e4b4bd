/*
 * Checks GenReports, which reads the musician log files in a directory and writes an Excel
 * workbook named after the second argument. The workbook holds a Musicians sheet, with one row per
 * musician plus a Summary, and one sheet per musician with a row per run. Wrong arguments make
 * main end its process with code 1, so that test runs it in a child JVM.
 */
package gov.rallaren.kdd.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GenReportsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The log holds two experiments. Run 1 has times 10 and 30 plus an HTTP error, whose 99 does
	 * not count as a time. Run 2 has time 5, one callback exception and one inconsistency. The
	 * 1000 after END_EXPERIMENT falls outside any run.
	 */
	private static final String LOG = String.join("\n",
			"INFO Musician - SETTING PROPERTY:MAX_RECORDS=100",
			"INFO DataImpl - BEGIN_EXPERIMENT:RUN=1",
			"INFO DataConsumerImpl - PERF:RUN=1:KEY=ds:0:PROCESSING_TIME=10",
			"ERROR DataConsumerImpl - ERROR_HTTP_CODE:ds:1:HTTP_CODE=404 PROCESSING_TIME=99",
			"INFO DataConsumerImpl - PERF:RUN=1:KEY=ds:2:PROCESSING_TIME=30",
			"INFO DataImpl - BEGIN_EXPERIMENT:RUN=2",
			"ERROR DataConsumerImpl - ERROR_CALLBACK_EXCEPTION:ds:0 refused",
			"ERROR DataConsumerImpl - ERROR_INCONSISTENT:RUN=2:KEY=ds:0:3:4",
			"INFO DataConsumerImpl - PERF:RUN=2:KEY=ds:0:PROCESSING_TIME=5",
			"INFO DataImpl - END_EXPERIMENT:RUN=2",
			"INFO DataConsumerImpl - PERF:RUN=2:KEY=ds:0:PROCESSING_TIME=1000",
			"");

	private static void assertRow(HSSFRow row, String name, double... values) {
		assertEquals(name, row.getCell(0).getStringCellValue());
		// Column 0 holds the row name and the following columns the numbers, compared with zero
		// tolerance.
		for (int i = 0; i < values.length; i++) {
			assertEquals(name + " column " + (i + 1), values[i], row.getCell(i + 1).getNumericCellValue(), 0);
		}
	}

	@Test
	public void mainReadsEachExperimentAndDumpsTheWorkbook() throws Exception {
		Files.write(new File(folder.getRoot(), "musician1.log").toPath(), LOG.getBytes("utf-8"));
		// A file not ending in .log must be ignored even when it holds BEGIN_EXPERIMENT, which the
		// count of two sheets confirms.
		Files.write(new File(folder.getRoot(), "notes.txt").toPath(), "BEGIN_EXPERIMENT".getBytes("utf-8"));
		// System.out is saved and put back in finally, so whatever main does to it cannot carry
		// into later tests.
		PrintStream out = System.out;
		try {
			GenReports.main(new String[] { folder.getRoot().getPath(), "t" });
		} finally {
			System.setOut(out);
		}
		try (FileInputStream in = new FileInputStream(new File(folder.getRoot(), "report-t.xls"))) {
			HSSFWorkbook workbook = new HSSFWorkbook(in);
			assertEquals(2, workbook.getNumberOfSheets());
			// The musician's average is taken over all three times, (10 + 30 + 5) / 3 = 15, not
			// over the run averages 20 and 5; with one musician the Summary row equals it.
			HSSFSheet musicians = workbook.getSheet("Musicians");
			// MIN, AVG, MAX, CALLBACK_EXCEPTIONS, HTTP_ERROR_CODE, INCONSISTENT
			assertRow(musicians.getRow(1), "musician1", 5, 15, 30, 1, 1, 1);
			assertRow(musicians.getRow(2), "Summary", 5, 15, 30, 1, 1, 1);
			HSSFSheet runs = workbook.getSheet("musician1");
			assertRow(runs.getRow(1), "RUN 1", 10, 20, 30, 0, 1, 0);
			assertRow(runs.getRow(2), "RUN 2", 5, 5, 5, 1, 0, 1);
			// Row 0 is the header, so two runs end at row 2.
			assertEquals(2, runs.getLastRowNum());
		}
	}

	@Test
	public void mainRefusesWrongArgumentsAndAPathThatIsNoDirectory() throws Exception {
		File file = folder.newFile("musician1.log");
		// With one argument main must print the usage line, and with a path that is a file it must
		// say that is not a directory; both cases exit with code 1.
		for (String[] args : Arrays.asList(new String[] { file.getPath() }, new String[] { file.getPath(), "t" })) {
			File output = folder.newFile();
			String[] command = new String[args.length + 4];
			command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
			command[1] = "-cp";
			command[2] = System.getProperty("java.class.path");
			command[3] = GenReports.class.getName();
			System.arraycopy(args, 0, command, 4, args.length);
			Process child = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
			assertTrue(child.waitFor(20, TimeUnit.SECONDS));
			assertEquals(1, child.exitValue());
			String said = new String(Files.readAllBytes(output.toPath()), "utf-8");
			assertTrue(said, said.startsWith(args.length == 1 ? "Usage: " + GenReports.class.getName() : file.getPath() + " is not a directory"));
		}
	}
}
