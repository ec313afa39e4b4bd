/*
 * Turns experiment log files into an Excel workbook of timing and error statistics. main picks the
 * musician log files in a directory, read splits each file into one Stats per experiment, and dump
 * writes them out. computeStats folds a list of Stats into one, first per musician and then, from
 * those results, for the overall Summary row. Because main fills a TreeMap, summary rows and
 * per-musician sheets follow sorted key order, and the workbook reaches disk only after every
 * sheet is built.
 */
package gov.rallaren.kdd.data;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class GenReports {

    /**
     * Figures for one experiment or for a merge of several. In an experiment with no timing lines,
     * max stays Integer.MIN_VALUE, min stays Integer.MAX_VALUE and avg is -1, and these values
     * reach the sheets unchanged.
     */
    static class Stats {
        final int max;
        final int min;
        final int avg;
        final int total;
        final int count;
        final int httpErrors;
        final int callbackExceptions;
        final int inconsistent;

        public Stats(int max, int min, int avg, int total, int count,
                int httpErrors, int callbackExceptions, int inconsistent) {
            this.max = max;
            this.min = min;
            this.avg = avg;
            this.total = total;
            this.count = count;
            this.httpErrors = httpErrors;
            this.callbackExceptions = callbackExceptions;
            this.inconsistent = inconsistent;
        }

        @Override
        public String toString() {
            // Leaves out total and count; dump prints only the overall summary this way.
            return "[MAX=" + max + ",MIN=" + min + ",AVG=" + avg
                    + ",HTTP_ERROR_CODE=" + httpErrors + ",CALLBACK_EXCEPTIONS="
                    + callbackExceptions + ",INCONSITENT=" + inconsistent + "]";
        }
    }

    /**
     * Merges by taking the largest max and smallest min and summing the other counters, so the
     * average is weighted by count: runs with total 300 over count 3 and total 50 over count 1
     * give 350/4 = 87, not the mean of averages 75.
     */
    public static Stats computeStats(List<Stats> statsList) throws IOException {
        int max = Integer.MIN_VALUE;
        int min = Integer.MAX_VALUE;
        int total = 0;
        int count = 0;
        int httpErrors = 0;
        int callbackExceptions = 0;
        int inconsistent = 0;

        // The sentinel max and min of runs without timings drop out here whenever any run has a
        // timing.
        for (Stats stats:statsList) {
            max = Math.max(max,stats.max);
            min = Math.min(min,stats.min);
            total += stats.total;
            count += stats.count;
            httpErrors += stats.httpErrors;
            callbackExceptions += stats.callbackExceptions;
            inconsistent += stats.inconsistent;
        }
        // Integer division truncates; with no timings at all avg is -1, matching what read
        // produces for an empty experiment.
        return count != 0 ? new Stats(max,min,total/count,total,count,httpErrors,callbackExceptions,inconsistent) :
            new Stats(max,min,-1,total,count,httpErrors,callbackExceptions,inconsistent);
    }

    /**
     * Builds a summary sheet named Musicians with one row per map key plus a Summary row, then one
     * sheet per key with one row per experiment.
     */
    public static void dump(Map<String, List<Stats>> map, File reportFile) throws Exception {
        HSSFWorkbook wb = new HSSFWorkbook();
        // Creating the stream creates or empties the report file at once, so a failure while
        // building the workbook leaves an empty file; the finally block only closes it.
        FileOutputStream fileOut = new FileOutputStream(reportFile);
        try {
            List<Stats> summaryStatsList =  new ArrayList<Stats>();
            Iterator<Entry<String,List<Stats>>> summaryIter = map.entrySet().iterator();
            HSSFSheet sheet = wb.createSheet("Musicians");
            HSSFCellStyle style = wb.createCellStyle();
            // Right alignment is set as the default style for columns 0 to 8, although rows fill
            // only columns 0 to 6.
            style.setAlignment(HSSFCellStyle.ALIGN_RIGHT);
            sheet.setDefaultColumnStyle(0,style);
            sheet.setDefaultColumnStyle(1,style);
            sheet.setDefaultColumnStyle(2,style);
            sheet.setDefaultColumnStyle(3,style);
            sheet.setDefaultColumnStyle(4,style);
            sheet.setDefaultColumnStyle(5,style);
            sheet.setDefaultColumnStyle(6,style);
            sheet.setDefaultColumnStyle(7,style);
            sheet.setDefaultColumnStyle(8,style);

            // Column 0 of the header row stays empty; below it that column holds the map key or
            // the word Summary.
            HSSFRow headerRow = sheet.createRow(0);
            HSSFCell headerCell = headerRow.createCell(1);
            headerCell.setCellValue("MIN");
            headerCell = headerRow.createCell(2);
            headerCell.setCellValue("AVG");
            headerCell = headerRow.createCell(3);
            headerCell.setCellValue("MAX");
            headerCell = headerRow.createCell(4);
            headerCell.setCellValue("CALLBACK_EXCEPTIONS");
            headerCell = headerRow.createCell(5);
            headerCell.setCellValue("HTTP_ERROR_CODE");
            headerCell = headerRow.createCell(6);
            headerCell.setCellValue("INCONSISTENT");
            int num = 1;
            while (summaryIter.hasNext()) {
                Entry<String,List<Stats>> e = summaryIter.next();

                HSSFRow row = sheet.createRow(num++);
                // Each key's experiments collapse into one row, and that merged Stats is kept so
                // the Summary row can merge all keys again.
                Stats stats = computeStats(e.getValue());
                if (stats != null) {
                    HSSFCell cell = row.createCell(0);
                    cell.setCellValue(e.getKey());
                    cell = row.createCell(1);
                    cell.setCellValue(stats.min);
                    cell = row.createCell(2);
                    cell.setCellValue(stats.avg);
                    cell = row.createCell(3);
                    cell.setCellValue(stats.max);
                    cell = row.createCell(4);
                    cell.setCellValue(stats.callbackExceptions);
                    cell = row.createCell(5);
                    cell.setCellValue(stats.httpErrors);
                    cell = row.createCell(6);
                    cell.setCellValue(stats.inconsistent);
                    summaryStatsList.add(stats);
                }
            }

            // Merging the per-key results keeps the count weighting, so the Summary average equals
            // total time over every timed line in every file.
            Stats summaryStats = computeStats(summaryStatsList);
            if (summaryStats != null) {
                HSSFRow row = sheet.createRow(num);
                if (summaryStats != null) {
                    HSSFCell cell = row.createCell(0);
                    cell.setCellValue("Summary");
                    cell = row.createCell(1);
                    cell.setCellValue(summaryStats.min);
                    cell = row.createCell(2);
                    cell.setCellValue(summaryStats.avg);
                    cell = row.createCell(3);
                    cell.setCellValue(summaryStats.max);
                    cell = row.createCell(4);
                    cell.setCellValue(summaryStats.callbackExceptions);
                    cell = row.createCell(5);
                    cell.setCellValue(summaryStats.httpErrors);
                    cell = row.createCell(6);
                    cell.setCellValue(summaryStats.inconsistent);
                    System.out.println(summaryStats);
                }
            }

            Iterator<Entry<String,List<Stats>>> sheetIter = map.entrySet().iterator();
            while (sheetIter.hasNext()) {
                Entry<String,List<Stats>> e = sheetIter.next();
                // The sheet takes the map key as its name, for example musician3.
                HSSFSheet sheet1 = wb.createSheet (e.getKey());
                HSSFCellStyle style1 = wb.createCellStyle();
                style1.setAlignment(HSSFCellStyle.ALIGN_RIGHT);
                sheet1.setDefaultColumnStyle(0,style1);
                sheet1.setDefaultColumnStyle(1,style1);
                sheet1.setDefaultColumnStyle(2,style1);
                sheet1.setDefaultColumnStyle(3,style1);
                sheet1.setDefaultColumnStyle(4,style1);
                sheet1.setDefaultColumnStyle(5,style1);
                sheet1.setDefaultColumnStyle(6,style1);
                List<Stats> statsList = e.getValue();
                HSSFRow headerRow1 = sheet1.createRow(0);
                HSSFCell headerCell1 = headerRow1.createCell(1);
                headerCell1.setCellValue("MIN");
                headerCell1 = headerRow1.createCell(2);
                headerCell1.setCellValue("AVG");
                headerCell1 = headerRow1.createCell(3);
                headerCell1.setCellValue("MAX");
                headerCell1 = headerRow1.createCell(4);
                headerCell1.setCellValue("CALLBACK_EXCEPTIONS");
                headerCell1 = headerRow1.createCell(5);
                headerCell1.setCellValue("HTTP_ERROR_CODE");
                headerCell1 = headerRow1.createCell(6);
                headerCell1.setCellValue("INCONSISTENT");
                // Row i+1 is labelled RUN i+1 and follows the order of experiments in the log
                // file, since read appends them in reading order.
                for (int i=0;i <statsList.size(); i++) {
                    Stats stats = statsList.get(i);
                    HSSFRow row = sheet1.createRow(i+1);
                    HSSFCell cell = row.createCell(0);
                    cell.setCellValue("RUN " + (i+1));
                    cell = row.createCell(1);
                    cell.setCellValue(stats.min);
                    cell = row.createCell(2);
                    cell.setCellValue(stats.avg);
                    cell = row.createCell(3);
                    cell.setCellValue(stats.max);
                    cell = row.createCell(4);
                    cell.setCellValue(stats.callbackExceptions);
                    cell = row.createCell(5);
                    cell.setCellValue(stats.httpErrors);
                    cell = row.createCell(6);
                    cell.setCellValue(stats.inconsistent);
                }
            }
            // Serialises the whole in-memory workbook in one call.
            wb.write(fileOut);
        }
        finally {
            fileOut.close();
        }
    }

    /**
     * Reads one log and returns one Stats per experiment, in file order. Lines before the first
     * BEGIN_EXPERIMENT are ignored.
     */
    public static List<Stats> read(File logFile) throws IOException {

        List<Stats> statsList = new ArrayList<Stats>();
        // The reader uses the platform default charset. The stream is closed on every way out,
        // also when reading or parsing throws.
        DataInputStream in = new DataInputStream(new FileInputStream(logFile));
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        try {
            String strLine = null;
            // Per-experiment accumulators, reset after each Stats is stored.
            int max = Integer.MIN_VALUE;
            int min = Integer.MAX_VALUE;
            int count = 0;
            int total = 0;
            int httpErrors = 0;
            int callbackExceptions = 0;
            int inconsistent = 0;
            int avg = -1;
            // Set when a BEGIN_EXPERIMENT line cuts the current experiment short, so that line
            // starts the next experiment instead of being read past.
            String nonEndExperiment = null;
            // When nonEndExperiment is set, the short-circuit skips readLine, and strLine still
            // holds the interrupting BEGIN_EXPERIMENT line.
            while (nonEndExperiment != null ||  (strLine = br.readLine()) != null) {
                // Outside an experiment, every line is skipped until a BEGIN_EXPERIMENT line
                // appears.
                if (nonEndExperiment == null && strLine.indexOf("BEGIN_EXPERIMENT") == -1)
                    continue;
                nonEndExperiment = null;

                // An experiment ends at an END_EXPERIMENT line, at end of file, or at the next
                // BEGIN_EXPERIMENT.
                while ((strLine = br.readLine()) != null && strLine.indexOf("END_EXPERIMENT") == -1) {
                    if (strLine.indexOf("BEGIN_EXPERIMENT") != -1) {
                        nonEndExperiment = "BEGIN_EXPERIMENT";
                        break;
                    }
                    // Error markers are checked before the timing marker, so a line carrying both
                    // is counted only as an error and its time is not parsed.
                    if (strLine.indexOf("ERROR_HTTP_CODE") != -1) {
                        httpErrors++;
                        continue;
                    }
                    if (strLine.indexOf("ERROR_CALLBACK_EXCEPTION") != -1) {
                        callbackExceptions++;
                        continue;
                    }
                    if (strLine.indexOf("ERROR_INCONSISTENT") != -1) {
                        inconsistent++;
                        continue;
                    }

                    int index = strLine.indexOf("PROCESSING_TIME=");
                    if (index != -1) {
                        // Everything after PROCESSING_TIME= must be a plain integer, as in
                        // "PROCESSING_TIME=42"; any trailing text makes parseInt throw
                        // NumberFormatException, which is not an IOException.
                        int processingTime = Integer.parseInt(strLine.substring(index+"PROCESSING_TIME=".length()));
                        max = Math.max(max,processingTime);
                        min = Math.min(min,processingTime);
                        total += processingTime;
                        count++;
                    }
                }

                // avg stays -1 when the experiment had no timing lines.
                if (count != 0) {
                    avg = total/count;
                }
                // A Stats is stored even for an experiment cut off by end of file or by a new
                // BEGIN_EXPERIMENT.
                statsList.add(new Stats(max,min,avg,total,count,httpErrors,callbackExceptions,inconsistent));
                max = Integer.MIN_VALUE;
                min = Integer.MAX_VALUE;
                count = 0;
                total = 0;
                httpErrors = 0;
                callbackExceptions = 0;
                inconsistent = 0;
                avg = -1;
            }
        }
        finally {
            in.close();
        }
        return statsList;
    }

    public static void main(String[] args) {
        // All later output, including System.out.println calls in dump, goes to standard error.
        System.setOut(System.err);
        if (args.length != 2) {
            // Expects exactly two arguments: the log directory and a name inserted into the report
            // file name.
            System.err.println("Usage: " + GenReports.class.getName() + " [logDir][reportFriendlyName");
            System.exit(1);
        }

        String logDirRep = args[0];
        File logDir = new File(logDirRep);
        if (!logDir.isDirectory()) {
            System.err.println(logDirRep + " is not a directory ..");
            System.exit(1);
        }

        String files[] = logDir.list();
        Map<String,List<Stats>> map = new TreeMap<String,List<Stats>>();
        for (String file:files) {
            // A file qualifies if its name contains both "musician" and ".log" anywhere.
            if (file.indexOf("musician") != -1 && file.indexOf(".log") != -1) {
                // The key is the name up to the first ".log", so musician3.log becomes musician3.
                String musician = file.substring(0,file.indexOf(".log"));
                try {
                    List<Stats> statsList = read(new File(logDir,file));
                    // Two files yielding the same key leave only the later one in the map.
                    map.put(musician,statsList);
                }
                catch (IOException e) {
                    // A file that fails with an IOException is reported and left out of the
                    // report; the other files still go in.
                    e.printStackTrace(System.err);
                }
            }
        }

        try {
            // The report is written into the log directory as report-<name>.xls, replacing any
            // file of that name.
            File reportFile = new File(logDir,"report-" + args[1] + ".xls");
            dump(map,reportFile);
            System.out.println("Report saved to " + reportFile.getAbsolutePath());
        }
        catch (Exception e) {
            // Failures are printed only; the process still ends normally rather than through
            // System.exit.
            e.printStackTrace(System.err);
        }
    }
}
