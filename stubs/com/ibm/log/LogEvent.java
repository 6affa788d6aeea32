// Stand-in for the logging library's LogEvent (package com.ibm.log), which is not to be had here.
package com.ibm.log;

import java.util.LinkedHashMap;
import java.util.Map;

/** One event: its level, its text, the time it was made and any named values put on it. */
public class LogEvent {
    private final Level level;
    private final String text;
    private final long timeStamp = System.currentTimeMillis();
    private final Map<String, Object> values = new LinkedHashMap<>();

    public LogEvent(Level level, String text) {
        this.level = level;
        this.text = text;
    }

    public Level getLevel() {
        return level;
    }

    public String getText() {
        return text;
    }

    /** Millis when the event was made. */
    public long getTimeStamp() {
        return timeStamp;
    }

    public Object get(String key) {
        return values.get(key);
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    /** The named values in the order they were put. */
    public Map<String, Object> getValues() {
        return values;
    }
}
