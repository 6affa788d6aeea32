/*
 * Checks QueryTree filtering by parsing a where clause behind a fixed select and evaluating it on
 * one hand-built LogRecord, so each expected answer follows from the field values set in record.
 */
package com.syrerio.log.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The filter rules of the query language, evaluated on one record. */
class QueryTreeTest {

    static LogRecord record(String logText) {
        LogRecord r = new LogRecord();
        r.element = "Message";
        r.time = "2026-12-16 10:00:03.000";
        r.timeMillis = 10;
        r.messageSeverity = "ERROR";
        r.traceLevel = "WARN";
        // Kept as the text "10" so that SourceLine < 9 comes out false only when compared as a
        // number.
        r.sourceLine = "10";
        r.component = "disk";
        r.logText = logText;
        return r;
    }

    static boolean eval(String where, LogRecord r) throws Exception {
        return new QueryTree("select Time where " + where).eval(r);
    }

    /**
     * Against the record's 10:00:03.000, both offset times come to 10:00:03.500 once their offset
     * is taken off, so Time > fails and Time < holds; ERROR ranks above WARN though "ERROR" sorts
     * first as text.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "true|true",
        "Component = disk|true",
        "Component <> core|true",
        "Server <> x|false",
        "Component < e|true",
        "Component > dis|true",
        "Component <= dis|false",
        "Component >= disk|true",
        "LogText MATCH 'S.rv'|true",
        // numbers and levels, where comparing the text would give the other answer
        "Millis > 9|true",
        "SourceLine < 9|false",
        "Severity > WARN|true",
        "TraceLevel < ERROR|true",
        "Time > '2026-12-16T10:00:02'|true",
        // zone offsets of hours and minutes, the minutes taking the sign of the hours
        "Time > '2026-12-16 11:00:03.500+0100'|false",
        "Time < '2026-12-16 08:30:03.500-0130'|true",
        "(Component = disk) AND ((Severity = WARN) OR (Millis = 10))|true",
        "(Component = disk) AND ((Severity = WARN) OR (Millis = 11))|false",
        "(Component = core) OR (Millis = 10)|true" })
    void filterRules(String where, boolean expected) throws Exception {
        assertEquals(expected, eval(where, record("ABC1234I Server started")));
    }

    @Test
    void logTextEqualsWholeTextOrTextAfterMessageId() throws Exception {
        // A leading message id such as ABC1234I may be left out, but "Disk low" does not equal
        // low, so a plain first word is not dropped.
        assertEquals(true, eval("LogText = 'Server started'", record("ABC1234I Server started")));
        assertEquals(true, eval("LogText = 'ABC1234I Server started'", record("ABC1234I Server started")));
        assertEquals(false, eval("LogText = low", record("Disk low")));
        assertEquals(true, eval("LogText = Ready", record("Ready")));
    }

    @Test
    void starSelectsAllColumns() throws Exception {
        // For * the select node's left child holds the token value all.
        assertEquals("all", new QueryTree("select * where true").root.left.tok.tokVal);
    }
}
