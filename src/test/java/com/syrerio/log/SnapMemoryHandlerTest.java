/*
 * Tests SnapMemoryHandler, configured through setConfig and fed through process. Events wait in
 * memory until snapToFile writes them to a numbered file in the given directory or
 * setDumpEvents(true) writes them to the dated user snap directory. The tests cover the numbering,
 * the emptying of the queue by a snap, asynchronous writing in a chosen encoding, and the
 * missing-directory message. The last test reads a snap file back through LogReader, QueryTree and
 * Merge to check the viewer's view of the same records.
 */
package com.syrerio.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.log.Level;
import com.ibm.log.LogEvent;
import com.syrerio.log.viewer.Config;
import com.syrerio.log.viewer.LogBuffer;
import com.syrerio.log.viewer.LogReader;
import com.syrerio.log.viewer.Merge;
import com.syrerio.log.viewer.QueryTree;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SnapMemoryHandler driven as the host drives it, and its snap files read by the viewer. */
class SnapMemoryHandlerTest {

    @TempDir
    File tmp;

    /**
     * isSync is true unless keyValues override it, so most tests can read the snap as soon as
     * snapToFile returns.
     */
    static SnapMemoryHandler handler(String... keyValues) {
        Properties p = new Properties();
        p.setProperty("isSync", "true");
        for (int i = 0; i < keyValues.length; i += 2)
            p.setProperty(keyValues[i], keyValues[i + 1]);
        SnapMemoryHandler h = new SnapMemoryHandler("snapper");
        h.setConfig(p);
        return h;
    }

    static String read(File f) throws Exception {
        return Files.readString(f.toPath());
    }

    @Test
    void snapToFileWritesQueuedEventsToNextNumber() throws Exception {
        // The existing snap7.log makes the next number 8. The file lands in the directory passed
        // to snapToFile, not in the directory named in snapFile.
        Files.writeString(new File(tmp, "snap7.log").toPath(), "");
        SnapMemoryHandler h = handler("snapFile", "/elsewhere/snap.log");
        h.process(new LogEvent(Level.INFO, "first"));
        h.process(new LogEvent(Level.ERROR, "second"));
        h.snapToFile(tmp.getPath());
        String snap = read(new File(tmp, "snap8.log"));
        // Checks both records are present, in the order they were processed.
        assertTrue(snap.indexOf(">first<") < snap.indexOf(">second<") && snap.contains(">first<"), snap);

        h.process(new LogEvent(Level.WARN, "third"));
        h.snapToFile(tmp.getPath());
        // A snap empties the queue, so snap9 holds only the third event: splitting on "<Message"
        // yields two parts.
        assertEquals(1, read(new File(tmp, "snap9.log")).split("<Message").length - 1);
    }

    @Test
    void asynchronousSnapInItsEncoding() throws Exception {
        // With isSync false the snap is written on another thread, so the loop polls every 50 ms
        // for up to 5 s until the closing tag appears. Without snapFile, the name is
        // jlogSnap1.log, and the bytes are decoded as UTF-16.
        SnapMemoryHandler h = handler("isSync", "false", "snapFileEncoding", "UTF-16");
        h.process(new LogEvent(Level.INFO, "Größe"));
        h.snapToFile(tmp.getPath());
        File snap = new File(tmp, "jlogSnap1.log");
        String text = "";
        for (int i = 0; i < 100 && !text.contains("</Message>"); i++) {
            Thread.sleep(50);
            text = snap.exists() ? new String(Files.readAllBytes(snap.toPath()), StandardCharsets.UTF_16) : "";
        }
        assertTrue(text.contains("<LogText>Größe</LogText>"), text);
    }

    @Test
    void dumpEventsIntoDatedUserSnapDirectory() throws Exception {
        // Each dump goes into tmp/<yyyy.MM.dd> with the next number of mine.log, so two dumps give
        // mine1.log and then mine2.log.
        SnapMemoryHandler h = handler("userSnapDir", tmp.getPath(), "userSnapFile", "mine.log");
        h.process(new LogEvent(Level.WARN, "dumped"));
        h.setDumpEvents(true);
        h.process(new LogEvent(Level.WARN, "dumped again"));
        h.setDumpEvents(true);
        File dated = new File(tmp, FileCopyHandlerTest.today());
        assertTrue(read(new File(dated, "mine1.log")).contains(">dumped<"));
        assertTrue(read(new File(dated, "mine2.log")).contains(">dumped again<"));
    }

    @Test
    void dumpEventsWithoutUserSnapDirIsAnError() {
        // Without userSnapDir there is nowhere to dump, and the handler reports that on standard
        // error.
        SnapMemoryHandler h = handler();
        h.process(new LogEvent(Level.WARN, "kept"));
        String err = FileCopyHandlerTest.stderrOf(() -> h.setDumpEvents(true));
        assertTrue(err.contains("Handler snapper: no snap directory was given."), err);
    }

    @Test
    void viewerReadsSnapFile() throws Exception {
        SnapMemoryHandler h = handler();
        LogEvent error = new LogEvent(Level.ERROR, "Disk full");
        // The attribute shows up in the viewer's LogAttribs column as ffdcDir=/var/ffdc/.
        error.put("ffdcDir", "/var/ffdc/");
        h.process(new LogEvent(Level.INFO, "Started"));
        h.process(error);
        h.snapToFile(tmp.getPath());

        String file = new File(tmp, "jlogSnap1.log").getPath();
        Config config = new Config();
        config.setStyle("text");
        StringWriter out = new StringWriter();
        config.setStream(new PrintWriter(out, true));
        config.setInputFiles(new String[] { file });
        LogBuffer buffer = new LogBuffer();
        // LogReader fills the buffer on its own thread. Merge does its work inside its constructor
        // and writes to the configured stream, so the output is complete once the constructor
        // returns.
        new Thread(new LogReader(file, buffer)).start();
        new Merge(new LogBuffer[] { buffer },
                  new QueryTree("select Element, Severity, Millis, LogText, LogAttribs where true"), config);
        String[] lines = out.toString().split(System.lineSeparator());
        assertEquals(2, lines.length, out.toString());
        assertTrue(lines[0].startsWith("Message INFO "), lines[0]);
        // Each column is followed by one space, so the empty LogAttribs of the first record leaves
        // two trailing spaces after Started.
        assertTrue(lines[0].endsWith(" Started  "), lines[0]);
        // The Millis column must equal the event's own timestamp, which shows that the time
        // written to the snap survives the round trip.
        assertEquals("Message ERROR " + error.getTimeStamp() + " Disk full ffdcDir=/var/ffdc/  ", lines[1]);
    }
}
