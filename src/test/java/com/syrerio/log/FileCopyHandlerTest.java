/*
 * Tests FileCopyHandler by configuring it through setConfig and calling process and open/close, as
 * a host would. The filter named "errors" is registered once for all tests. Each test builds its
 * source files in a fresh temporary directory and expects the copies under baseDir/<yyyy.MM.dd>.
 * The tests cover the trigger threshold, triggerRepeatTime, timestamp suffixes and zipping, the
 * three quota policies, the lookup of the named filter on open and process, and the messages for
 * bad settings captured from System.err.
 */
package com.syrerio.log;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.log.Filter;
import com.ibm.log.Level;
import com.ibm.log.LogEvent;
import com.ibm.log.mgr.LogManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** FileCopyHandler and its FFDCTriggerHandler rules, driven as the host drives them. */
class FileCopyHandlerTest {

    /**
     * JUnit creates a new directory for each test and removes it afterwards, so copies and quota
     * files never leak between tests.
     */
    @TempDir
    File tmp;
    /**
     * The base directory is not created here; the handler has to create it or find it missing.
     */
    File base;
    File app;
    /**
     * The space in the parent directory name checks that a quoted filesToCopy entry is kept as one
     * path.
     */
    File spaced;

    @BeforeAll
    static void registerTrigger() {
        // Static and run once, because the handlers find the filter through the manager by the
        // name "errors" given in triggerFilter.
        LogManager.getManager().registerObject("errors", new Filter(Level.ERROR));
    }

    @BeforeEach
    void sources() throws Exception {
        base = new File(tmp, "ffdc");
        app = new File(tmp, "app.log");
        // The 400 bytes are the size the quota tests request and the size the zip test expects for
        // the app.log entry.
        Files.writeString(app.toPath(), "x".repeat(400));
        spaced = new File(tmp, "my dir/b.log");
        spaced.getParentFile().mkdirs();
        Files.writeString(spaced.toPath(), "b");
    }

    static String today() {
        // Must match the pattern of the handler's dated directory, or dated() points at a
        // directory that is never written.
        return new SimpleDateFormat("yyyy.MM.dd").format(new Date());
    }

    File dated() {
        return new File(base, today());
    }

    String[] copies() {
        // list() returns null while no copy has been made, so the empty array lets tests assert
        // zero copies; sorting makes assertArrayEquals independent of directory order.
        String[] names = dated().list();
        if (names == null)
            return new String[0];
        Arrays.sort(names);
        return names;
    }

    /** A handler configured as the host does; keyValues are extra keys and values. */
    FileCopyHandler handler(String... keyValues) {
        Properties p = new Properties();
        p.setProperty("baseDir", base.getPath());
        p.setProperty("triggerFilter", "errors");
        // app.log is listed unquoted and b.log quoted, so one value exercises both forms of entry.
        p.setProperty("filesToCopy", app.getPath() + " \"" + spaced.getPath() + "\"");
        // keyValues are read as pairs, so a later pair overrides a default such as filesToCopy; an
        // odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2)
            p.setProperty(keyValues[i], keyValues[i + 1]);
        FileCopyHandler h = new FileCopyHandler("copier");
        h.setConfig(p);
        return h;
    }

    /**
     * System.err is swapped for a buffer only while the action runs, and the finally block
     * restores it even if the action throws; the stream flushes on each println, so the text is
     * complete on return.
     */
    static String stderrOf(Runnable action) {
        PrintStream old = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setErr(new PrintStream(err, true));
        try {
            action.run();
        } finally {
            System.setErr(old);
        }
        return err.toString();
    }

    @Test
    void copiesFilesIntoDatedDirectoryOnTriggeringEvent() throws Exception {
        FileCopyHandler h = handler();
        // WARN is below the ERROR filter, so nothing is copied and the dated directory does not
        // yet exist.
        h.process(new LogEvent(Level.WARN, "not yet"));
        assertEquals(0, copies().length);
        h.process(new LogEvent(Level.ERROR, "now"));
        assertArrayEquals(new String[] { "app.log", "b.log" }, copies());
        assertEquals("b", Files.readString(new File(dated(), "b.log").toPath()));
    }

    @Test
    void quotedNameKeepsItsBackslash() throws Exception {
        // The file name itself contains a backslash, and the quoted entry must carry it through
        // unchanged, giving one copy with that exact name.
        File slashed = new File(tmp, "my dir\\b.log");
        Files.writeString(slashed.toPath(), "b");
        handler("filesToCopy", "\"" + slashed.getPath() + "\"").process(new LogEvent(Level.ERROR, "now"));
        assertArrayEquals(new String[] { slashed.getName() }, copies());
    }

    @Test
    void notAgainWithinTriggerRepeatTime() throws Exception {
        // 500 ms between triggers; the deleted copy below shows whether a later trigger copied
        // again.
        FileCopyHandler h = handler("triggerRepeatTime", "500");
        h.process(new LogEvent(Level.ERROR, "first"));
        assertEquals(2, copies().length);
        new File(dated(), "app.log").delete();
        // FATAL passes the filter but falls within 500 ms of the first trigger, so app.log is not
        // recreated.
        h.process(new LogEvent(Level.FATAL, "second, within 500 ms"));
        assertFalse(new File(dated(), "app.log").exists());
        // After 600 ms the 500 ms window has passed, so the third ERROR copies again.
        Thread.sleep(600);
        h.process(new LogEvent(Level.ERROR, "third"));
        assertTrue(new File(dated(), "app.log").exists());
    }

    @Test
    void timestampSuffixesAndZip() throws Exception {
        // The quoted x is a literal in the pattern, so the stamp is x followed by the year,
        // computed the same way the handler computes it.
        String stamp = new SimpleDateFormat("'x'yyyy").format(new Date());
        handler("fileTimestampFormat", "'x'yyyy").process(new LogEvent(Level.ERROR, "plain"));
        // Both handlers write into the same dated directory, giving two suffixed copies and one
        // suffixed zip whose entries keep the plain file names.
        handler("fileTimestampFormat", "'x'yyyy", "zipFileName", "bundle")
            .process(new LogEvent(Level.ERROR, "zipped"));
        assertArrayEquals(new String[] { "app.log." + stamp, "b.log." + stamp, "bundle.zip." + stamp },
                          copies());
        try (ZipFile zip = new ZipFile(new File(dated(), "bundle.zip." + stamp))) {
            assertEquals(400, zip.getEntry("app.log").getSize());
            assertEquals(1, zip.getEntry("b.log").getSize());
        }
    }

    /** 1200 bytes already under baseDir, in two files of which old.log is the older; 400 requested. */
    FileCopyHandler overQuota(String policy, String secondWarning) throws Exception {
        File old = new File(base, "2020.01.01");
        old.mkdirs();
        Files.writeString(new File(old, "old.log").toPath(), "o".repeat(600));
        Files.writeString(new File(old, "newer.log").toPath(), "n".repeat(600));
        // The explicit times make old.log the older file regardless of the order of the writes.
        new File(old, "old.log").setLastModified(1_000_000L);
        new File(old, "newer.log").setLastModified(2_000_000L);
        Files.delete(spaced.toPath());
        return handler("maxDiskSpace", "1500", "firstWarning", "0.5", "secondWarning", secondWarning,
                       "quotaPolicy", policy);
    }

    @Test
    void quotaIgnoreWritesAnywayAfterFirstWarning() throws Exception {
        // 80% is below the 0.9 second warning, so only the first warning appears, and under
        // QUOTA_IGNORE the copy is written although 1200 + 400 exceeds 1500.
        FileCopyHandler h = overQuota("QUOTA_IGNORE", "0.9");
        String err = stderrOf(() -> h.process(new LogEvent(Level.ERROR, "e")));
        assertTrue(err.contains("its files use 1200 of 1500 bytes, at least 50.0%; 400 more"), err);
        assertTrue(new File(dated(), "app.log").exists());
    }

    @Test
    void quotaSuspendRefusesAfterSecondWarning() throws Exception {
        // A 0.6 second warning is passed at 80%, and QUOTA_SUSPEND then writes no copy at all.
        FileCopyHandler h = overQuota("QUOTA_SUSPEND", "0.6");
        String err = stderrOf(() -> h.process(new LogEvent(Level.ERROR, "e")));
        assertTrue(err.contains("at least 60.0%"), err);
        assertTrue(err.contains("use 1200 bytes and only 1500 are allowed; nothing is written"), err);
        assertEquals(0, copies().length);
    }

    @Test
    void quotaAboveTwoGigabytes() throws Exception {
        File old = new File(base, "2020.01.01");
        old.mkdirs();
        try (RandomAccessFile big = new RandomAccessFile(new File(old, "big.log"), "rw")) {
            // setLength makes a 3L << 30 = 3221225472-byte file without writing it; that size and
            // the 5L << 29 = 2684354560 limit both exceed the int range, so the message must show
            // the full long values.
            big.setLength(3L << 30);
        }
        FileCopyHandler h = handler("maxDiskSpace", Long.toString(5L << 29), "quotaPolicy", "QUOTA_SUSPEND");
        String err = stderrOf(() -> h.process(new LogEvent(Level.ERROR, "e")));
        assertTrue(err.contains("use 3221225472 bytes and only 2684354560 are allowed"), err);
        assertEquals(0, copies().length);
    }

    @Test
    void quotaAutodeleteDeletesOldestFirst() throws Exception {
        // The expected message asks for 450 bytes to be freed; deleting old.log, the oldest file
        // at 600 bytes, suffices, so newer.log stays and app.log is copied.
        FileCopyHandler h = overQuota("QUOTA_AUTODELETE", "0.9");
        String err = stderrOf(() -> h.process(new LogEvent(Level.ERROR, "e")));
        assertTrue(err.contains("deleting the oldest to free 450 bytes"), err);
        assertFalse(new File(base, "2020.01.01/old.log").exists());
        assertTrue(new File(base, "2020.01.01/newer.log").exists());
        assertTrue(new File(dated(), "app.log").exists());
    }

    @Test
    void namedFilterFetchedOnOpenAndHandedBackOnClose() throws Exception {
        // The filter is looked up by name on open and dropped on close, so re-registering "swap"
        // takes effect on the next process. The new FATAL filter rejects the ERROR event, so
        // nothing is copied.
        Filter first = new Filter(Level.ERROR);
        LogManager.getManager().registerObject("swap", first);
        FileCopyHandler h = handler("triggerFilter", "swap");
        h.open();
        assertSame(first, h.getTriggerFilter());
        h.close();
        assertNull(h.getTriggerFilter());
        Filter second = new Filter(Level.FATAL);
        LogManager.getManager().registerObject("swap", second);
        h.process(new LogEvent(Level.ERROR, "below the new filter"));
        assertSame(second, h.getTriggerFilter());
        assertEquals(0, copies().length);
    }

    @Test
    void messagesForMissingAndBadSettings() {
        String err = stderrOf(() -> {
            // Without baseDir, the handler reports the missing setting on process and copies
            // nothing.
            FileCopyHandler noBase = new FileCopyHandler("noBase");
            Properties p = new Properties();
            p.setProperty("triggerFilter", "errors");
            noBase.setConfig(p);
            noBase.process(new LogEvent(Level.ERROR, "e"));
            // A triggerFilter name not registered with the manager yields the no-trigger-filter
            // message instead of a copy.
            handler("triggerFilter", "unknown").process(new LogEvent(Level.ERROR, "e"));
            // Only setConfig runs here. Each of the three numeric values is out of its range, and
            // the unknown quota policy is reported as null reaching setQuotaPolicy.
            handler("maxDiskSpace", "-1", "firstWarning", "1.5", "triggerRepeatTime", "0",
                    "quotaPolicy", "QUOTA_SOMETIMES");
        });
        assertTrue(err.contains("Handler noBase has no base directory: set baseDir."), err);
        assertTrue(err.contains("Handler copier has no trigger filter"), err);
        assertTrue(err.contains("the value given for maxDiskSpace is out of range"), err);
        assertTrue(err.contains("the value given for firstWarning is out of range"), err);
        assertTrue(err.contains("the value given for triggerRepeatTime is out of range"), err);
        assertTrue(err.contains("com.syrerio.log.FileCopyHandler.setQuotaPolicy was given null"), err);
        // None of the three handlers may have copied anything in spite of the ERROR events.
        assertEquals(0, copies().length);
    }

    @Test
    void baseDirRemovedAfterOpen() throws Exception {
        // open leaves base in place, and Files.delete removes it only because it is empty; process
        // must then report the loss without printing an exception.
        FileCopyHandler h = handler();
        h.open();
        Files.delete(base.toPath());
        String err = stderrOf(() -> h.process(new LogEvent(Level.ERROR, "e")));
        assertFalse(err.contains("Exception"), err);
    }

    @Test
    void getConfigCanBeStored() throws Exception {
        // Properties.store throws if any key or value is not a String, so storing succeeds only
        // when getConfig holds Strings alone.
        Properties p = handler("warnOnDiskSpace", "false").getConfig();
        p.store(new StringWriter(), null);
        assertEquals("false", p.getProperty("warnOnDiskSpace"));
    }
}
