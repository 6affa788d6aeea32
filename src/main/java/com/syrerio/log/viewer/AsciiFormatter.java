/*
 * Turns one parsed log record into a single line of plain text for the chosen select clause, with
 * an empty header and trailer. The clause's first token picks the field set: "all" writes every
 * field that is present, "default" writes a fixed short set, and any other token makes the method
 * walk the clause's linked select items through next and ask each for its value. Each value
 * written is followed by one space.
 */
package com.syrerio.log.viewer;

import com.ibm.log.Level;

public class AsciiFormatter implements RecordWriter {

    private static String version =
     "1.8 07/08/02 14:16:07 1"; //name.1 (for ID)  - do not change!  

    /**
     * Head of the select clause's linked list; its first token also picks the output mode.
     */
    TreeNode selectClause;
    
    public AsciiFormatter(TreeNode s) {
        selectClause = s;
    }
    
    /**
     * Plain text output has no framing, so the header is empty.
     */
    public String getHeader() {
        return "";
    }

    public String getTrailer() {
	return "";
    }
    
    public String format(LogRecord r){     
        TreeNode s = selectClause;
	StringBuffer b = new StringBuffer();
        Cli.trace(Level.DEBUG_MID, this, "format", selectClause.pprint());
        // Mode is chosen by the literal token text, so "all" and "default" take priority over any
        // select list.
        if (selectClause.tok.tokVal.equals("all")) {
            if (r.element != null) b.append(r.element + " ");
            if (r.time != null) b.append(r.time + " ");
            // A zero timeMillis counts as absent, since a primitive has no null.
            if (r.timeMillis != 0) b.append(r.timeMillis + " ");
            if (r.server != null) b.append(r.server + " ");
            if (r.serverFormat != null) b.append(r.serverFormat + " ");
            if (r.productId != null) b.append(r.productId + " ");
            if (r.component != null) b.append(r.component + " ");
            if (r.productInstance != null) b.append(r.productInstance + " ");
            if (r.logText != null) b.append(r.logText + " ");
            if (r.sourceFile != null) b.append(r.sourceFile + " ");
            if (r.sourceMethod != null) b.append(r.sourceMethod + " ");
            if (r.sourceLine != null) b.append(r.sourceLine + " ");
            if (r.correlationId != null) b.append(r.correlationId + " ");
            if (r.principal != null) b.append(r.principal + " ");   
            if (r.process != null) b.append(r.process + " ");   
            if (r.thread != null) b.append(r.thread + " ");   
            if (r.stackTrace != null) b.append(r.stackTrace + " ");   
            if (r.messageId != null) b.append(r.messageId + " ");
            if (r.traceLevel != null) b.append(r.traceLevel + " ");
            if (r.messageSeverity != null) b.append(r.messageSeverity + " ");
            // Attributes come last and get no trailing space from this method.
            if (r.logAttribs != null) b.append(r.unpackLogAttribs());
           
        }
        else if (selectClause.tok.tokVal.equals("default")) {
            // A record with only time "10:00" and severity "ERROR" set gives "10:00 ERROR " (note
            // the trailing space).
            if (r.time != null) b.append(r.time + " ");
            if (r.messageSeverity != null) b.append(r.messageSeverity + " ");
            if (r.logText != null) b.append(r.logText + " ");
            if (r.server != null) b.append(r.server + " ");
            if (r.productId != null) b.append(r.productId + " ");
            if (r.component != null) b.append(r.component + " ");
            if (r.productInstance != null) b.append(r.productInstance + " "); 
        }
        else while (s != null) {
            String val = s.getStr(s, r);
            if (val != null) b.append(val + " ");
	    s = s.next;
        }
	return b.toString();
    }
    
    }
