package com.syrerio.log.viewer;

/**
 * Formats one record in an output style; Merge picks the writer for Config's style.
 */
public interface RecordWriter {
    String format(LogRecord r);
}
