// Stand-in for the logging library's LogUtil (package com.ibm.log.util), which is not to be had here.
package com.ibm.log.util;

public class LogUtil {
    /** Writes the library's own error message to standard error. */
    public static void errorMsg(String message) {
        System.err.println(message);
    }
}
