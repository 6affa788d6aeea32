// Stand-in for the logging library's Level (package com.ibm.log), which is not to be had here.
package com.ibm.log;

/** A severity; a larger value is more severe. */
public final class Level {
    public static final Level DEBUG_MAX = new Level("DEBUG_MAX", 1);
    public static final Level DEBUG_MID = new Level("DEBUG_MID", 2);
    public static final Level DEBUG_MIN = new Level("DEBUG_MIN", 3);
    public static final Level INFO = new Level("INFO", 4);
    public static final Level WARN = new Level("WARN", 5);
    public static final Level ERROR = new Level("ERROR", 6);
    public static final Level FATAL = new Level("FATAL", 7);

    private static final Level[] ALL = { DEBUG_MAX, DEBUG_MID, DEBUG_MIN, INFO, WARN, ERROR, FATAL };

    private final String name;
    private final int value;

    private Level(String name, int value) {
        this.name = name;
        this.value = value;
    }

    /** The level of that name in any letter case, or null. */
    public static Level getLevel(String name) {
        for (Level l : ALL)
            if (l.name.equalsIgnoreCase(name))
                return l;
        return null;
    }

    public int getValue() {
        return value;
    }

    public String toString() {
        return name;
    }
}
