// Stand-in for the logging library's LogEventFormatter (package com.ibm.log), which is not to be had here.
package com.ibm.log;

public interface LogEventFormatter {
    String format(LogEvent event);
}
