// Stand-in for the logging library's Filter (package com.ibm.log), which is not to be had here.
package com.ibm.log;

/** Passes the events whose level is at least its own. */
public class Filter {
    private final Level level;

    public Filter(Level level) {
        this.level = level;
    }

    public boolean isLoggable(LogEvent event) {
        return event.getLevel().getValue() >= level.getValue();
    }
}
