// Stand-in for the logging library's PDXMLFormatter (package com.ibm.log), which is not to be had here.
package com.ibm.log;

import java.util.Map;

/**
 * Writes each event as one Message record on a line of its own, in the form the viewer's
 * LogReader reads: Severity and Millis attributes, Time and LogText elements, and the event's
 * named values as Key/Value pairs under LogAttribs. No root element surrounds the records.
 */
public class PDXMLFormatter extends Formatter {

    public String format(LogEvent event) {
        StringBuilder b = new StringBuilder("<Message Severity=\"").append(event.getLevel())
            .append("\" Millis=\"").append(event.getTimeStamp()).append("\">")
            .append("<Time>").append(getDate(event.getTimeStamp())).append("</Time>")
            .append("<LogText>").append(escape(event.getText())).append("</LogText>");
        if (!event.getValues().isEmpty()) {
            b.append("<LogAttribs>");
            for (Map.Entry<String, Object> e : event.getValues().entrySet())
                b.append("<Key>").append(escape(e.getKey())).append("</Key><Value>")
                    .append(escape(String.valueOf(e.getValue()))).append("</Value>");
            b.append("</LogAttribs>");
        }
        return b.append("</Message>").append(System.lineSeparator()).toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
