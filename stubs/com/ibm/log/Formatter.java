// Stand-in for the logging library's Formatter (package com.ibm.log), which is not to be had here.
package com.ibm.log;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Formats an event as one line of text: its date, level and text. */
public class Formatter implements LogEventFormatter {
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    public void setDateFormat(String pattern) {
        dateFormat = new SimpleDateFormat(pattern);
    }

    /** The millis given, in the date format set. */
    public synchronized String getDate(long millis) {
        return dateFormat.format(new Date(millis));
    }

    public String format(LogEvent event) {
        return getDate(event.getTimeStamp()) + " " + event.getLevel() + " " + event.getText()
            + System.lineSeparator();
    }
}
