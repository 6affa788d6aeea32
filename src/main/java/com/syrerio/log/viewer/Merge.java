/*
 * Merges the records of several input files into one output stream in time order, filters them
 * through a query and formats them as HTML or text. The constructor does the whole job: it prints
 * a header, then repeatedly peeks at the head of every LogBuffer and takes the one with the
 * smallest timeMillis. It prints that record if select.eval accepts it and, at the end, prints a
 * trailer. The loop ends once every buffer yields null on peek, the end marker each LogReader puts
 * after its last record.
 */
package com.syrerio.log.viewer;

import com.ibm.log.Level;

import java.io.PrintWriter;

public class Merge {

	private static String version="1.11 07/08/02 14:17:02 1";

	String style; /* the style of the output (HTML, etc.) */
	Config config;

    public Merge(LogBuffer buffers[], QueryTree select,
		 Config config)
    {
	int i;
	boolean cont = true;
	LogRecord next_event = null;
	LogRecord tmp;
	String header    = null;

	this.config = config;

	String style         = this.config.style;
	PrintWriter  stream  = this.config.stream;

	Cli.trace(Level.DEBUG_MID, this, "main", "Enter merge routine");

	// Must be set before getHeader, getTrailer and formatRecord, which all read this field rather
	// than the local.
	this.style = style;

	if (buffers==null) {
	    Cli.trace(Level.DEBUG_MID, this, "main", "Merge called with null parameter");
 	    return;
	}

	/* output a header */
	header = getHeader(select.root.left,
			   squashArray(this.config.inputFiles));
	if (header!=null) {
	    /*PRINT*/ stream.println(header);
	}

	while(cont) {

	    /* by default loop forever */
	    long timestamp = Long.MAX_VALUE;
	    int oldest = -1;

	    // peekEvent blocks until each buffer holds something, so every reader must supply a record
	    // or its end marker before a choice is made.
	    for(i =0; i < buffers.length; i++) {
		tmp = buffers[i].peekEvent();
		if (tmp!= null) {
         	    	Cli.trace(Level.DEBUG_MAX, this, "Merge", "Compare timestamp:" + tmp.timeMillis);
		    // The strict less-than keeps the lowest index on ties: heads at 5, 3 and 3 pick buffer
		    // 1.
		    if (tmp.timeMillis < timestamp) {
			oldest = i;
			timestamp = tmp.timeMillis;
	    		} //end if
			} //end if
	    	else { //tmp is null.
	    	    Cli.trace(Level.DEBUG_MAX, this, "Merge", "Compare timestamp: null");
	        } //end else/if
	    } //end for.

	    /* record oldest record */
	    if (oldest != -1)
			next_event = buffers[oldest].getEvent();
	    else {
			// Reached only when every buffer's head is null, meaning all readers have finished.
			Cli.trace(Level.DEBUG_MAX, this, "Merge", "Completed merge");
			break;
	    	}

	    /* evaluate record */
	    if(select.eval(next_event))
	    	/*PRINT*/ stream.println( formatRecord(next_event, select.root) );
		} //end while.

    /* output a trailer */
    header = getTrailer();
    if (header!=null) {
      /*PRINT*/ stream.println(header);
      }

	Cli.trace(Level.DEBUG_MID, this, "main", "Exit merge routine");
    } //end merge.

    /**
     * getHeader() - get the title and anything else that the various recordwriters
     *               need
     */
    public String getHeader(TreeNode query_tree, String files) {
 	HTMLFormatter h = null;
	String tmp = null;

	String showTitle = null;

	if (this.style.equalsIgnoreCase("HTML")) {
	    	Cli.trace(Level.DEBUG_MAX, this, "getHeader", "get HTML header");
		h = new HTMLFormatter(query_tree, config.wrapHeaderColumns,
				      config.embeddedHTML);

		// Only an explicit "false", in any case, drops the file list from the title; an unset
		// property counts as true.
		showTitle = System.getProperty("SHOWTITLE");
    	        if (showTitle == null)
		    showTitle = "true";

		if (showTitle.equalsIgnoreCase("false"))
		    tmp = h.getHeader(null, config.outputFileEncoding );
		else
		    tmp = h.getHeader(files, config.outputFileEncoding);
	    }
	else
	    tmp = null; /* not yet implemented */
	// Styles other than HTML get null, so no header line is printed.
	return tmp;
    }

    public String getTrailer() {
 	HTMLFormatter h = null;
	String tmp = null;

	if (this.style.equalsIgnoreCase("HTML")) {
	    	Cli.trace(Level.DEBUG_MAX, this, "getTrailer", "get HTML trailer");
		h = new HTMLFormatter(null, config.wrapHeaderColumns, config.embeddedHTML);
	        tmp = h.getTrailer();
	    }
	else
	    tmp = null; /* not yet implemented */
	return tmp;
    }

    public String formatRecord(LogRecord r, TreeNode query_tree)
    {
	RecordWriter writer = null;
	String tmp = " ";

	Cli.trace(Level.DEBUG_MAX, this, "formatRecord", "format a record");

	if (r!= null && this.style != null) {

	    // A new formatter is built for each record from the query's left subtree; any other style
	    // returns the single space held in tmp.
	    if (this.style.equalsIgnoreCase("HTML")) {
		writer = new HTMLFormatter(query_tree.left);
		tmp = writer.format(r);
	    }
	    else if (this.style.equalsIgnoreCase("ASCII") ||
                     this.style.equalsIgnoreCase("TEXT")) {
		writer = new AsciiFormatter(query_tree.left);
		tmp = writer.format(r);
	    }
	    return tmp;
	}
	return null;
    }

    private String squashArray(String [] files)
    {
	StringBuffer output = new StringBuffer("");
	int i;

	// Joins the names with ", ", so {"a","b","c"} gives "a, b, c"; the loop stops one short and
	// the last name, at index length-1, is appended without a separator.
	for (i = 0; i < (files.length - 1); i++) {
	    output.append(files[i]);
	    output.append(", ");
	}
	output.append(files[i]);

	return output.toString();
    }
}
