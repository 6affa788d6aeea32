/*
 * Runs one query end to end as an embedding program would: a LogReader thread fills a LogBuffer
 * from first.log, Merge filters it into a StringWriter, and the checks expect a bare form and
 * table with no document around it.
 */
package com.syrerio.log.viewer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

/** A calling program joins the viewer's public classes and gets the table alone. */
class EmbeddingTest {

    @Test
    void embeddedTableWithoutDocument() throws Exception {
        String file = new File(CliTest.LOGS, "first.log").getPath();
        Config config = new Config();
        StringWriter page = new StringWriter();
        config.setStream(new PrintWriter(page, true));
        config.setEmbeddedHTML(true);
        // Unwrapped headers give the Time cell the nowrap checked below.
        config.setWrapHeaderColumns(false);
        config.setInputFiles(new String[] { file });

        QueryTree tree = new QueryTree("select Time, LogText where Severity = ERROR");
        LogBuffer buffer = new LogBuffer();
        new Thread(new LogReader(file, buffer)).start();
        new Merge(new LogBuffer[] { buffer }, tree, config);

        // Read as soon as Merge's constructor returns, so the table must be complete by then.
        String out = page.toString();
        assertTrue(out.startsWith("<form"), out);
        assertTrue(out.contains("<th class=\"table-header\" nowrap>Time</th>"), out);
        assertTrue(out.contains(">Ready</td>"), out);
        assertFalse(out.contains("Server started"), out);
        assertTrue(out.trim().endsWith("</table>"), out);
        assertFalse(out.contains("<HTML>") || out.contains("</BODY>"), out);
    }
}
