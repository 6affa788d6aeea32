package com.syrerio.log.viewer;

import com.ibm.log.Level;

import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;

/**
 * Parse-tree node. Conditions use left/right, while column lists are chained through next. It also
 * holds the column helpers used when queries are evaluated.
 */
class TreeNode
{
    private static String version = "1.8 07/08/02 14:16:17 1";
    TreeNode left, right, next;
    Token tok;
    /**
     * dateToLong tries these in order, longest first. parse(String, ParsePosition) accepts a
     * prefix, so a shorter pattern listed earlier would succeed on a fuller timestamp and drop its
     * time fields.
     */
    public static final String ISO8601_PARSE_FORMATS []
        = { "yyyy-MM-dd HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd'T'HH:mm",
            "yyyy-MM-dd" };

    /**
     * Lower-case column names, compared with equalsIgnoreCase against the labels in
     * Token.columnLabels.
     */
    public static final String COL_NAME_COMPONENT = "component";
    public static final String COL_NAME_CORRELATIONID = "correlationid";
    public static final String COL_NAME_ELEMENT = "element";
    public static final String COL_NAME_EXCEPTION = "exception";
    public static final String COL_NAME_LOGATTRIBS = "logattribs";
    public static final String COL_NAME_LOGTEXT = "logtext";
    public static final String COL_NAME_MESSAGEID = "messageid";
    public static final String COL_NAME_MILLIS = "millis";
    public static final String COL_NAME_PRINCIPAL = "principal";
    public static final String COL_NAME_PROCESS = "process";
    public static final String COL_NAME_PRODUCTID = "productid";
    public static final String COL_NAME_PRODUCTINSTANCE = "productinstance";
    public static final String COL_NAME_SERVER = "server";
    public static final String COL_NAME_SERVERFORMAT = "serverformat";
    public static final String COL_NAME_SEVERITY = "severity";
    public static final String COL_NAME_SOURCEFILE = "sourcefile";
    public static final String COL_NAME_SOURCEMETHOD = "sourcemethod";
    public static final String COL_NAME_SOURCELINE = "sourceline";
    public static final String COL_NAME_THREAD =  "thread";
    public static final String COL_NAME_TIME = "time";
    public static final String COL_NAME_TRACELEVEL = "tracelevel";
    public static final String COL_NAME_TRANSINFO = "translationinfo";

    public TreeNode(Token tk)
    {
        tok=tk;
        next = right = left =null;
    }

    public TreeNode() { tok = null; next = right = left = null; }

    public String pprint() { return pprint(this, ""); }

    /**
     * A leaf prints as its token, followed by any next chain joined with "->", e.g. "[ Time ,
     * COLUMNLABEL ]->[ Server , COLUMNLABEL ]". A node with a left child prints as a parenthesised
     * block whose children are indented three more spaces; a right child without a left is not
     * printed.
     */
    public String pprint(TreeNode t, String tabs)
    {
        if(t == null)
            return "";

        if(t.left == null)
        {
            if(t.next == null)
                return tabs + t.tok.toString();
            else
                return tabs + t.tok.toString() + "->" + pprint(t.next, "");
        }
        else
        {
            return tabs + "(" + t.tok.toString() + "\n"
                   + pprint(t.left, tabs+"   ") + "\n"
                   + pprint(t.right, tabs+"   ") + ")"   ;
        }
    }


    /** this returns the long value of the level provided,
     * or Integer.MAX_VALUE if the level is unknown.
     */
    public long levelToLong(String s)
    {
        // Unknown names give Integer.MAX_VALUE, so two unknown levels compare as equal.
        Level l = Level.getLevel(s);
        return (null != l) ? l.getValue() : Integer.MAX_VALUE;
    }

    /**
     * Non-numeric text, including null, yields 0, so "abc" and "0" compare as equal.
     */
    public long stringToLong(String s)
    {
        long result = 0;
        try {
            result = Long.parseLong(s);
        } catch (NumberFormatException nfe) {
            result = 0;
        }
        return result;
    }

    /**
     * Returns epoch milliseconds, or 0 if no pattern matches. The fields are read in the default
     * time zone, then a trailing signed offset in hours, or hours and minutes, is subtracted: "+02"
     * moves the result back 2 × 3,600,000 = 7,200,000 ms, and "-0130" forward 5,400,000 ms.
     */
    public long dateToLong(String s) {
        long result = 0;
        // The same ParsePosition is shared. A failed parse leaves its index at 0 for the next
        // pattern, and after a success the offset parsing starts where the date ended.
        ParsePosition pp = new ParsePosition(0);
        java.util.Date d = null;
        for (int i = 0; null == d && i < ISO8601_PARSE_FORMATS.length; ++i) {
            SimpleDateFormat sdf = new SimpleDateFormat(ISO8601_PARSE_FORMATS[i]);
            d = sdf.parse(s, pp);

            if (null != d) {
                long millis = d.getTime();
                long offset = 0;
                final int ONE_HOUR = 1000 * 60 * 60;
                final int ONE_MINUTE = 1000 * 60;
                // read an optional zone offset following the date
                DecimalFormat df = new DecimalFormat("+00;-00");        // parses sign +/- and does not alter int
                // The "+" or "-" prefix is required, so unsigned trailing digits are not read as
                // an hour offset. Only the sign and two digits are offered to the hour parse, so
                // "+0530" gives 5 hours and 30 minutes; the minutes take the sign of the hours.
                int signAt = pp.getIndex();
                Number hron = df.parse(s.substring(0, Math.min(s.length(), signAt + 3)), pp); // extract the signed hours
                df = new DecimalFormat("00;00");                        // parses two digit
                Number minn=  df.parse(s,pp);
                if (null != hron) {                                     // if an hour was found
                    offset += (hron.intValue() * ONE_HOUR);             // add it
                }
                if (null != minn) {                                     // if a minute was found
                    offset += (minn.intValue() * ONE_MINUTE)            // add it
                              * (null != hron && s.charAt(signAt) == '-' ? -1 : 1);
                }
                result = millis - offset;                               // adjust millis according to the offset
                break;
            }
        }

        return result;
    }

    /**
     * retrieve the long value of the given column from the record <br><br>
     *
     * Usage: returns time, millis, severity, tracelevel, or sourceLine
     */
    public long getLongVal(String colName, LogRecord l)
    {
        // Reads the stored fields directly: time and millis both give timeMillis, and any other
        // column gives 0.
        long result = 0;
        if (colName.equalsIgnoreCase(COL_NAME_MILLIS)
         || colName.equalsIgnoreCase(COL_NAME_TIME)) {
            result = l.timeMillis;
        } else if (colName.equalsIgnoreCase(COL_NAME_SEVERITY)) {
            result = levelToLong(l.messageSeverity);
        } else if (colName.equalsIgnoreCase(COL_NAME_TRACELEVEL)) {
            result = levelToLong(l.traceLevel);
        } else if (colName.equalsIgnoreCase(COL_NAME_SOURCELINE)) {
            result = stringToLong(l.sourceLine);
        }
        return result;
    }

    /**
     * convert a value of the given column to a long <br><br>
     *
     * Usage: returns time, millis, severity, tracelevel, or sourceLine
     */
    public long getLongVal(String colName, String colValue)
    {
        // Converts query text by column: time through dateToLong, severity and tracelevel as level
        // names, millis and sourceline as decimal numbers. Any other column gives 0.
        long result = 0;
        if(colName.equalsIgnoreCase(COL_NAME_MILLIS)
        || colName.equalsIgnoreCase(COL_NAME_SOURCELINE)) {
            result = stringToLong(colValue);
        } else if(colName.equalsIgnoreCase(COL_NAME_TIME)) {
            result = dateToLong(colValue);
        } else if(colName.equalsIgnoreCase(COL_NAME_SEVERITY)
               || colName.equalsIgnoreCase(COL_NAME_TRACELEVEL)) {
            result = levelToLong(colValue);
        }
        return result;
    }

    /**
     * returns whether this is a long column <br><br>
     *
     * Usage: compareAsLong("tracelevel") is always true
     */
    public boolean compareAsLong(String colId)
    {
        // Must list the same columns that getLongVal(String, String) converts, or numeric
        // comparisons would see 0 on both sides.
        boolean result = false;
        if (colId.equalsIgnoreCase(COL_NAME_TIME)
            || colId.equalsIgnoreCase(COL_NAME_MILLIS)
            || colId.equalsIgnoreCase(COL_NAME_SOURCELINE)
            || colId.equalsIgnoreCase(COL_NAME_SEVERITY)
            || colId.equalsIgnoreCase(COL_NAME_TRACELEVEL)) {
            result = true;
        }
        return result;
    }

    /* ------------------------------------------------------------
              PURPOSE: Returns the record's value for the column
              named by the node, or "not found".
              ----------------------------------------------------- */
    public String getStr(TreeNode t, LogRecord l)
    {
        // Columns without a case here, such as "all", "default" or "true", yield the text "not
        // found"; a listed column yields the record's field unchanged.
        String result = "not found";
        String columnId = t.tok.tokVal;

        if(columnId.equalsIgnoreCase(COL_NAME_ELEMENT))
            result = l.element;
        else if(columnId.equalsIgnoreCase(COL_NAME_TIME))
            result = l.time;
        else if(columnId.equalsIgnoreCase(COL_NAME_MILLIS))
            result = Long.toString(l.timeMillis);
        else if(columnId.equalsIgnoreCase(COL_NAME_SERVER))
            result = l.server;
        else if(columnId.equalsIgnoreCase(COL_NAME_SERVERFORMAT))
            result = l.serverFormat;
        else if(columnId.equalsIgnoreCase(COL_NAME_PRODUCTID))
            result = l.productId;
        else if(columnId.equalsIgnoreCase(COL_NAME_COMPONENT))
            result = l.component;
        else if(columnId.equalsIgnoreCase(COL_NAME_PRODUCTINSTANCE))
            result = l.productInstance;
        else if(columnId.equalsIgnoreCase(COL_NAME_LOGTEXT))
            result = l.logText;
        else if(columnId.equalsIgnoreCase(COL_NAME_SOURCEFILE))
            result = l.sourceFile;
        else if(columnId.equalsIgnoreCase(COL_NAME_SOURCEMETHOD))
            result = l.sourceMethod;
        else if(columnId.equalsIgnoreCase(COL_NAME_SOURCELINE))
            result = l.sourceLine;
        else if(columnId.equalsIgnoreCase(COL_NAME_CORRELATIONID))
            result = l.correlationId;
        else if(columnId.equalsIgnoreCase(COL_NAME_PRINCIPAL))
            result = l.principal;
        else if(columnId.equalsIgnoreCase(COL_NAME_PROCESS))
            result = l.process;
        else if(columnId.equalsIgnoreCase(COL_NAME_THREAD))
            result = l.thread;
        else if(columnId.equalsIgnoreCase(COL_NAME_EXCEPTION))
            result = l.stackTrace;
        else if(columnId.equalsIgnoreCase(COL_NAME_MESSAGEID))
            result = l.messageId;
        else if(columnId.equalsIgnoreCase(COL_NAME_TRACELEVEL))
            result = l.traceLevel;
        else if(columnId.equalsIgnoreCase(COL_NAME_SEVERITY))
            result = l.messageSeverity;
        else if(columnId.equalsIgnoreCase(COL_NAME_LOGATTRIBS))
            result = l.unpackLogAttribs();
        else if(columnId.equalsIgnoreCase(COL_NAME_TRANSINFO))
            result = l.unpackTranslationInfo();

        return result;
    }
}
