/*
 * Starts the viewer in a new JVM through JavaRun, with src/test/resources/logs as the working
 * directory so the log files can be named relatively, and checks its exit status, standard output
 * and standard error. The tests cover the HTML and text styles, queries given on the command line
 * or in a file, the usage and error paths that exit with 1, bad input files that leave the other
 * records, page settings from system properties, and trace output.
 */
package com.syrerio.log.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrerio.log.JavaRun;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The viewer started as a user starts it, on the log files in src/test/resources/logs. */
class CliTest {

    static final File LOGS = new File("src/test/resources/logs");
    /**
     * The trailing separator matters because the viewer joins this value directly with the style
     * sheet names; pageSettingsFromSystemProperties shows the name it reads when the property is
     * missing.
     */
    static final String VIEWER_HOME = "-DVIEWER_HOME=" + new File("viewerhome").getAbsolutePath() + File.separator;

    static JavaRun viewer(List<String> jvmOptions, String... args) throws Exception {
        return JavaRun.run(LOGS, jvmOptions, "com.syrerio.log.viewer.Cli", args);
    }

    /**
     * Each part must start after the start of the part before it, so the parts must appear in the
     * given order; the message shows the index where the search began.
     */
    static void assertInOrder(String text, String... parts) {
        int at = -1;
        for (String part : parts) {
            int next = text.indexOf(part, at + 1);
            assertTrue(next > at, part + " after index " + at + " in:\n" + text);
            at = next;
        }
    }

    @Test
    void htmlPageOfTwoFilesInMillisOrder() throws Exception {
        JavaRun r = viewer(List.of(VIEWER_HOME), "first.log", "second.log");
        assertEquals(0, r.status, r.err);
        assertEquals("", r.err);
        assertInOrder(r.out, "<HTML>", ".status-critical {", "first.log, second.log",
            "<th class=\"table-header\" >Time</th>", "<th class=\"table-header\" >Severity</th>",
            "<th class=\"table-header\" >Message ID</th>", "<th class=\"table-header\" >Log Text</th>",
            "<td class=\"status-normal\">INFO</td>", "<td class=\"table-data\">ABC1234I</td>",
            "<td class=\"table-data\"> Server started</td>", "Opened store",
            "<td class=\"status-critical\">ERROR</td>", "Ready", "Store lost",
            "<td class=\"status-error\">WARN</td>",
            "Disk 90% full &lt;/srv/data/stores/inventory-2026-decembe<br>\nr.db&gt;", "</table>", "</HTML>");
    }

    @Test
    void textStyleWithDefaultColumns() throws Exception {
        // Without a query the text style uses the default columns, and each value is followed by a
        // space, including the last.
        JavaRun r = viewer(List.of(), "-s", "text", "first.log", "second.log");
        assertEquals(0, r.status, r.err);
        assertEquals("", r.err);
        assertEquals(String.join(System.lineSeparator(),
            "2026-12-16 10:00:01.000 INFO ABC1234I Server started core ",
            "2026-12-16 10:00:02.000 Opened store ",
            "2026-12-16 10:00:03.000 ERROR Ready disk ",
            "2026-12-16 10:00:04.000 FATAL Store lost ",
            "2026-12-16 10:00:05.000 WARN Disk 90% full </srv/data/stores/inventory-2026-december.db> ", ""), r.out);
    }

    @Test
    void queryOnCommandLine() throws Exception {
        // The query keeps ERROR and FATAL records that are either from the disk component or whose
        // text matches lo.t, so only the two shown times remain.
        JavaRun r = viewer(List.of(), "-s", "ascii", "-q",
            "select Time, Severity where (Severity >= ERROR) AND ((Component = disk) OR (LogText MATCH 'lo.t'))",
            "first.log", "second.log");
        assertEquals(0, r.status, r.err);
        assertEquals(String.join(System.lineSeparator(),
            "2026-12-16 10:00:03.000 ERROR ", "2026-12-16 10:00:04.000 FATAL ", ""), r.out);
    }

    @Test
    void queryFromFile(@TempDir File dir) throws Exception {
        File query = new File(dir, "query.txt");
        // Millis > 2500 drops the records at 1000 and 2000 ms.
        Files.writeString(query.toPath(), "select Millis, LogText where Millis > 2500\n");
        JavaRun r = viewer(List.of(VIEWER_HOME), "-f", query.getPath(), "first.log", "second.log");
        assertEquals(0, r.status, r.err);
        assertInOrder(r.out, "<th class=\"table-header\" >Millis</th>\n<th class=\"table-header\" >Log Text</th>\n</tr>",
            ">3000<", "Ready", ">4000<", ">5000<");
        assertFalse(r.out.contains("Server started") || r.out.contains("Opened store"), r.out);
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "-h|Usage:",
        "-s~text|Usage:",
        "-s~xml~first.log|The output style xml is not known",
        "-f~nofile.txt~first.log|The query file nofile.txt cannot be read",
        "-q~select Time wher true~first.log|The query has wher where where was expected",
        "-q~select Time where (Millis = 1) AND (Millis = 2) AND (Millis = 3)~first.log|The query has AND after its condition",
        "-q~select Time where LogText = 'abc~first.log|The query has a string with no closing quote",
        "-q~select Time where LogText ; 1~first.log|The query holds the character ;" })
    void usageAndErrorsEndWithStatus1(String args, String message) throws Exception {
        // The parts are split on ~ so that the CSV can hold arguments with spaces. Each case must
        // exit with 1, print nothing on standard output, and show no stack trace line.
        JavaRun r = viewer(List.of(), args.split("~"));
        assertEquals(1, r.status, r.err);
        assertEquals("", r.out);
        assertTrue(r.err.contains(message), r.err);
        assertFalse(r.err.contains("\tat "), r.err);
    }

    @Test
    void missingFileAndMalformedRecordLeaveTheOtherRecords() throws Exception {
        // A missing file and a malformed record are reported on standard error, yet the status
        // stays 0 and the readable records still merge in order.
        JavaRun r = viewer(List.of(), "-s", "text", "-q", "select LogText where true",
            "first.log", "missing.log", "bad.log");
        assertEquals(0, r.status, r.err);
        assertTrue(r.err.contains("missing.log"), r.err);
        assertTrue(r.err.contains("line 3, column 71 of bad.log"), r.err);
        assertInOrder(r.out, "Server started", "before", "after", "Ready", "Disk 90% full");
        assertFalse(r.out.contains("broken"), r.out);
    }

    @Test
    void pageSettingsFromSystemProperties() throws Exception {
        // SHOWTITLE=false drops the heading, and without VIEWER_HOME each style sheet warns, yet
        // the page is still written.
        JavaRun r = viewer(List.of("-DSHOWTITLE=false", "-Dlocale=xx_YY"), "first.log");
        assertEquals(0, r.status, r.err);
        assertTrue(r.out.contains("<th class=\"table-header\" >Log Text</th>"), r.out);
        assertFalse(r.out.contains("heading-text"), r.out);
        // without VIEWER_HOME the style sheets are missing: a warning each, and the page still
        assertTrue(r.err.contains("The style sheet nullimperative_ie5.css cannot be read"), r.err);
        assertTrue(r.out.contains("Server started"), r.out);
    }

    @Test
    void traceFollowsTraceLevel() throws Exception {
        // trace prints a message when its level is at least as severe as traceLevel, so DEBUG_MID
        // messages appear and DEBUG_MAX ones do not.
        JavaRun r = viewer(List.of("-DtraceLevel=DEBUG_MID"), "-s", "text", "first.log");
        assertEquals(0, r.status, r.err);
        assertTrue(r.err.contains("DEBUG_MID Cli.main: add input file:first.log"), r.err);
        assertTrue(r.err.contains("DEBUG_MID Merge.main: Exit merge routine"), r.err);
        assertFalse(r.err.contains("DEBUG_MAX"), r.err);
    }
}
