package com.syrerio.log.viewer;

import com.ibm.log.Level;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * This class formats LogRecords in HTML table rows.  The header and
 * trailer strings wrap the rows in a standalone HTML document, unless
 * embedded HTML is requested, in which case the document header and
 * trailer are omitted.
 * <p>
 * The select clause controls the format of the columns in each LogRecord.
 * The keywords "default" and "all" select a fixed set of columns.
 * <p>
 * The header string is formatted from the parse tree. Specifically,
 * each node in the parse tree is mapped to a column header, which is
 * looked up in the viewermsg resource bundle using the lowercased
 * select parameter as the key.
 * <p>
 * The HTML table rows are formatted by walking through the parse tree
 * and selecting fields out of the LogRecord.  The order of the columns
 * is determined by the parse tree.  If any field is null, a non-breaking
 * space is inserted.
 */
public class HTMLFormatter implements RecordWriter {
   private static String version = "1.29 07/08/02 14:17:02 1";
   // This is how we break up input strings that are too long
   private static int MAX_WORD_LENGTH = 40;

   // name of cascading style stylesheets (css files)
   private static String ie5               = "imperative_ie5.css";
   private static String netscape47         = "imperative_netscape47.css";
   // cascading style stylesheet home directory
   private static String viewerhome         = System.getProperty("VIEWER_HOME");

   // column header table display options 
   // true: each column will word wrap
   // false: words will not wrap
   private boolean wrapColumnHeaders = true;
   // if embeddedHTML == true, HTML header and trailer are omitted
   private boolean embeddedHTML = false;

   // TreeNode after the "SELECT" clause
   TreeNode selectClause;

   /**
    * Prefix each ')' in a string with a backslash so it can be
    * embedded in a Javascript string.
    */
   private static String escClose(String s) {
      // Find the first close parentheses
      int i = s.indexOf(")");
      // One recursive call is made per ')' in the string.
      if (i != -1)
         // If found close parentheses, replace it and recurse for the rest of the string
         return s.substring(0, i) + "\\)" + escClose(s.substring(i+1));
      else
         // Return string with no more close parentheses
         return s;
   }

   /**
    * Prefix each '"' in a string with a backslash so it can be
    * embedded in a Javascript string.
    */
   private static String escQuote(String s) {
      // Find the first quote
      int i = s.indexOf("\"");
      if (i != -1)
         // If found quote, replace it and recurse for the rest of the string
         return s.substring(0, i) + "\\\"" + escQuote(s.substring(i+1));
      else
         // Return string with no more quotes
         return s;
   }

   /**
    * Return a string suitable for embedding into Javascript.
    * Escape any quotation mark or close parentheses.  Add a quote to 
    * the beginning and end of the string and a catenation operator
    * and newline to the end of the string.
    */
   private static String css2html(String s) {
      // For the line a"b) the result is "a\"b\)" + followed by a newline.
      return new StringBuffer().append("\"")
                  .append(escQuote(escClose(s)))
                  .append("\" +\n")
                  .toString();
   }

   /**
    * Escape HTML special characters in a field value so that it is
    * shown as plain text in a table cell.
    */
   private static String escapeHtml(Object o) {
      // String.valueOf turns null into "null", so callers test for null before calling.
      String s = String.valueOf(o);
      StringBuffer sb = new StringBuffer(s.length());
      for (int i = 0; i < s.length(); i++) {
         char ch = s.charAt(i);
         switch (ch) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(ch);
         }
      }
      return sb.toString();
   }

   /**
    * Load the CSS file into a string to be embedded in
    * the HTML file.
    */
   private String readcss( String cssfilename ) {
      StringBuffer buf = new StringBuffer();
      String string;
     
      // Read the cascading style sheet
      // viewerhome and the file name are joined with no separator, so VIEWER_HOME must end with
      // one. If the property is unset the path begins with "null" and the file is not found.
      try (BufferedReader br = new BufferedReader(new FileReader(cssfilename))) {
         // Each CSS line becomes a quoted JavaScript string followed by " +". The "\"\"" appended
         // after the loop ends the concatenation, so an empty file yields just "\"\"".
         for (string=br.readLine(); string!=null; string=br.readLine()) {
            string = css2html(string);
            buf.append(string);
         }
         buf.append("\"\"");
      } catch ( Exception e ) {
         // Any read failure logs the missing_css warning with the file name and yields an empty
         // string, so the header is still produced.
         Object[] msgArgs = {cssfilename};
         Cli.warn(Level.WARN, this, "readcss", "missing_css", msgArgs);
         return( "" );
      }
      return(buf.toString());
   }

   /**
    * The public constructor keeps header wrapping on and produces a full HTML document.
    */
   public HTMLFormatter( TreeNode columns) {
      selectClause = columns;
   }

   /**
    * breakColumnText sets header wrapping, and noHTML selects embedded output without the document
    * header and trailer.
    */
   protected HTMLFormatter( TreeNode columns, boolean breakColumnText, boolean noHTML) {
      selectClause = columns;
      this.wrapColumnHeaders = breakColumnText;
      this.embeddedHTML = noHTML;
   }

   /**
    * @return the localized column name for this column.
    */
   private String lookup_column(ResourceBundle msgs, String column) {
      // Keys are looked up lower-cased. A column with no entry in viewermsg makes getString throw
      // MissingResourceException.
      return msgs.getString(column.toLowerCase());
   }

   /** Generate the HTML header and table header for a formmated
    * set of records.
    * @return the header as a String
    * @param title contains a string to be used at the top of the
    * page, before the column headings
    * @param charset the output character set for the Content-Type
    * tag*/
   public String getHeader(String title, String charset) {
      TreeNode n = selectClause;
      ResourceBundle msgs = null;
      String locale = System.getProperty("locale");

      // Load the column names for the requested locale
      if (locale != null)
      {
        // The locale property must have the language_country form, such as "en_US". Without an
        // underscore, indexOf returns -1 and substring throws.
        int idx = locale.indexOf("_");
        String language = locale.substring(0, idx);
        String country = locale.substring(idx + 1);
        msgs = ResourceBundle.getBundle("com.syrerio.log.viewer.viewermsg", new Locale(language, country));
      }
      else
      {
        msgs = ResourceBundle.getBundle("com.syrerio.log.viewer.viewermsg");
      }

      // Create the header text
      StringBuffer sb = new StringBuffer();

      // HTML header and Style Sheet
      if (!embeddedHTML) {
         // In embedded mode the output starts at the form tag, and the page that includes it
         // supplies the document head and style sheets.
         sb.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\">\n");
         sb.append("<HTML>\n");
         sb.append("<HEAD>\n");
         sb.append("<META http-equiv=\"Content-Type\" content=\"text/html; charset=" + charset + "\">\n");
         sb.append("<TITLE>Tivoli Trace/Log Viewer</TITLE>\n");
         sb.append("<script language=\"JavaScript\">\n\n"+
                   " <!--\n"+
                   " browser_version= parseInt(navigator.appVersion);\n"+
                   " browser_type = navigator.appName;\n\n");

         // Common Styles
         sb.append("document.write(\"<style>\");\n");

         // Netscape 4.7 Style Sheet
         sb.append("if (!document.all && document.layers) {\n");
         // Netscape 4 is recognised by document.layers without document.all. Every other browser
         // gets the IE5 style sheet.
         sb.append("document.write(\n");
         sb.append(readcss(viewerhome+netscape47));
         sb.append(");\n");
         sb.append("\n } \n \n else  {\n");

         // Microsoft Explorer Style Sheet
         sb.append("document.write(\n");
         sb.append(readcss(viewerhome+ie5));
         sb.append(");\n");
         sb.append("}\n \n");

         // Common Styles
         sb.append("document.write(\n");

         // status classes
         sb.append("\"status.normal { }\" +\n");
         sb.append("\"</style>\"\n");
         sb.append(");\n // -->\n");
         sb.append("</script>\n");

         // Close header
         sb.append("</head>\n");

         // Body
         sb.append("<body bgcolor=\"#FFFFFF\" text=\"#000000\">\n\n");
      }

      // Begin form
      sb.append("<form name=\"form1\" method=\"post\" action>\n");
      // Put any data display title at the top
      if (title != null) {
        sb.append("<!-- This is the header. Enter the dialog title here -->\n");
        sb.append("<table width=\"95%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">\n");
        sb.append("<tr>\n");
    	sb.append("<td class=\"heading-text\">");
    	sb.append(title);
    	sb.append("</td>\n");
        sb.append("</tr>\n");
        sb.append("</table>\n");
        sb.append("<br>");
 
      }

      // Table header
      sb.append(" <table width=\"95%\" border=\"0\" cellspacing=\"1\" cellpadding=\"2\" bordercolor=\"8CB1D1\" class=\"table-border\">\n");
      sb.append("<tbody>\n");
      sb.append("<tr>\n");
      // When wrapColumnHeaders is false each header cell carries nowrap, so its text stays on one
      // line.
      String openTd = "<th class=\"table-header\" " + (wrapColumnHeaders ? ">" : "nowrap>");
      String closeTd = "</th>\n";
      // The fixed column lists for "default" and "all" must stay in the same order as the cells
      // written by format(), or headers and data will not line up. Both keywords are matched
      // case-sensitively, here and in format().
      if (n.tok.tokVal.equals("default")) {
        sb.append(openTd + lookup_column(msgs,"time"          ) + closeTd );
        sb.append(openTd + lookup_column(msgs,"severity"      ) + closeTd );
        sb.append(openTd + lookup_column(msgs,"messageid"     ) + closeTd );
        sb.append(openTd + lookup_column(msgs,"logtext"       ) + closeTd );
        sb.append(openTd + lookup_column(msgs,"server"        ) + closeTd );
        sb.append(openTd + lookup_column(msgs,"productid"     ) + closeTd );
        sb.append(openTd + lookup_column(msgs,"component"     ) + closeTd );
        sb.append(openTd + lookup_column(msgs,"productinstance") + closeTd );
      } else
      if (n.tok.tokVal.equals("all")) {
        sb.append(openTd + lookup_column(msgs,"time"          ) + closeTd );
        sb.append(openTd + lookup_column(msgs,"millis"        ) + closeTd );
        sb.append(openTd + lookup_column(msgs,"severity"      ) + closeTd );
        sb.append(openTd + lookup_column(msgs,"messageid"     ) + closeTd );
        sb.append(openTd + lookup_column(msgs,"logtext"       ) + closeTd );
        sb.append(openTd + lookup_column(msgs,"server"        ) + closeTd );
        sb.append(openTd + lookup_column(msgs,"productid"     ) + closeTd );
        sb.append(openTd + lookup_column(msgs,"component"     ) + closeTd );
        sb.append(openTd + lookup_column(msgs,"productinstance") + closeTd );
        sb.append(openTd + lookup_column(msgs,"serverformat"  ) + closeTd );
        sb.append(openTd + lookup_column(msgs,"sourcefile"    ) + closeTd );
        sb.append(openTd + lookup_column(msgs,"sourcemethod"  ) + closeTd );
        sb.append(openTd + lookup_column(msgs,"sourceline"    ) + closeTd );
        sb.append(openTd + lookup_column(msgs,"correlationid" ) + closeTd );
        sb.append(openTd + lookup_column(msgs,"principal"     ) + closeTd );
        sb.append(openTd + lookup_column(msgs,"process"       ) + closeTd );
        sb.append(openTd + lookup_column(msgs,"thread"        ) + closeTd );
        sb.append(openTd + lookup_column(msgs,"exception"     ) + closeTd );
        sb.append(openTd + lookup_column(msgs,"tracelevel"    ) + closeTd );
        sb.append(openTd + lookup_column(msgs,"logattribs"    ) + closeTd );
      } else {
        // Walk through the parse tree, create a column header for each node
        while (n != null) {
          // Custom columns appear in parse tree order, each header looked up by the node's token
          // text.
          sb.append(openTd + lookup_column(msgs,n.tok.tokVal) + closeTd );
          n = n.next;
        }
      }
      sb.append("</tr>\n");

      // Return the accumulated string
      return( sb.toString() );
   }

   /** Generate the HTML trailer for a formmated
    * set of records.
    * @return the trailer as a String*/
   public String getTrailer() {
      // Only the table is closed here. In embedded mode the trailer is just "</table>".
      StringBuffer sb = new StringBuffer();

      // End the table in the display region
      sb.append("</table>\n");

      // End the body
      if (!embeddedHTML) {
         sb.append("</BODY>\n");
         // HTML trailer
         sb.append("</HTML>\n");
      }
      // Return the string
      return( sb.toString() );
   }

   /** Break a string so no individual word is longer
    * than MAX_WORD_LENGTH */
   private String break_words(String logText) {

      StringBuffer lt = new StringBuffer(logText);
      StringBuffer sb = new StringBuffer();

      int j = 0;
      for (int i=0; i<lt.length();) {
         // Skip delimiters
         while (i<lt.length() && (lt.charAt(i) == ' ' || lt.charAt(i) == '\n' || lt.charAt(i) == '\t')) {
            sb.append(lt.charAt(i));
            i++;
            j++;
         }
         
         // look for next
         while (j<lt.length() && (lt.charAt(j) != ' ' && lt.charAt(j) != '\n' && lt.charAt(j) != '\t')) {
      	    j++;
         }

         // Words longer than MAX_WORD_LENGTH are cut into 40 character pieces, each followed by
         // a newline, which markup_logtext turns into "<br>". A 95 character word becomes 40,
         // newline, 40, newline and the last 15. Spaces, newlines and tabs are copied unchanged.
         while (j-i > MAX_WORD_LENGTH) {
            String h = lt.substring(i, i + MAX_WORD_LENGTH);
            sb.append(h + "\n");
            i += MAX_WORD_LENGTH;
         }
         // A text that ends in delimiters leaves j one past its end.
         sb.append(lt.substring(i, Math.min(j, lt.length())));

         // After this, i sits on the delimiter that ended the word and j one past it. The
         // delimiter loop moves both together, so j stays ahead of i.
         i = j;
         j++;
      }

      return( sb.toString() );
   }

   /** markup the text in a logText string.
    * replace tab with spaces, newline with a line break and escape
    * HTML special characters */
   private String markup_logtext( String st ) {
      // A null string gives an empty result. format_logtext already writes &nbsp; for null or
      // empty text before calling here.
      StringBuffer sb = new StringBuffer();
      char tok;
      if (null != st)
      {
        // Words are broken before escaping, so the 40 character limit counts raw characters rather
        // than the longer entities such as "&amp;".
        st = break_words(st);//Break up any long words.
        for (int i=0; i<st.length(); i++) {
            tok = st.charAt(i);
            if (tok == '"')
            {
                sb.append("&quot;");
            }
            else if (tok == '\t')
            {
                // A tab becomes three non-breaking spaces and a newline becomes "<br>" plus a
                // newline, so the text keeps its layout inside the cell.
                sb.append("&nbsp;&nbsp;&nbsp;");
            }
            else if (tok == '\n')
            {
                sb.append("<br>\n");
            }
            else if (tok == '>')
            {
                sb.append("&gt;");
            }
            else if (tok == '<')
            {
                sb.append("&lt;");
            }
            else if (tok == '&')
            {
                sb.append("&amp;");
            }
            else
            {
                sb.append(tok);
            }
        }
      }
      return( sb.toString() );
   }

   /** Format the Log Text column.  If the Log Text column is from a
    * message that starts with a message ID, the ID is left out. */
   private String format_logtext(LogRecord c) {
      StringBuffer sb = new StringBuffer();
      // Log Text can be null, so don't count on it
      if ( c.logText == null || c.logText.equals("")) {
         sb.append("<td class=\"table-data\">&nbsp;</td>\n");
      } else {
         String logText = c.logText;
         
         // Format logText into HTML
         logText = markup_logtext(logText);
         
         // See if this is a message
         int iSpace = logText.indexOf(" ");
         // The ID is dropped only for records whose element is MESSAGE, in any case, and whose
         // marked-up text has a space after at least one character. A leading space leaves the
         // text whole.
         boolean isMessage = c.element != null && c.element.equalsIgnoreCase("MESSAGE");
         if (isMessage && iSpace > 0)
         {
            // The rest of the text keeps its leading space. For "ABC1234I Server started" the
            // cell shows " Server started".
            String restOfText = logText.substring(iSpace);
            // See if the first word is a message ID. For now assume that the message element
            // is MESSAGE
            if ( isId(logText.substring(0, iSpace) ) ) {
               // Use the rest of the string if its a valid message
               logText = restOfText;
            }

            sb.append("<td class=\"table-data\">" + logText + "</td>\n");
         }
         else
         {
            // If this is not a message, keep it simple and use the whole string.
            sb.append("<td class=\"table-data\">" + logText + "</td>\n");
         }

      }

      return( sb.toString() );
   }

   /** Format the Severity column.  Use cascading styles to render the severity
    * in different colors. */
   private String format_severity(LogRecord n) {
      StringBuffer sb = new StringBuffer();
      // Severity can be null, so don't count on it
      if ( n.messageSeverity == null) {
         sb.append("<td class=\"table-data\">&nbsp;</td>\n");
      } else {
         // Matching ignores case. "error" gets the status-critical class, "warn" gets
         // status-error, and any other value gets status-normal.
         if (n.messageSeverity.equalsIgnoreCase("error")) {
            // Use cascading styles to make the severity render in color
            sb.append("<td class=\"status-critical\">" + escapeHtml(n.messageSeverity) + "</td>\n");
         } else if (n.messageSeverity.equalsIgnoreCase("warn")) {
            sb.append("<td class=\"status-error\">" + escapeHtml(n.messageSeverity) + "</td>\n");
         } else {
            sb.append("<td class=\"status-normal\">" + escapeHtml(n.messageSeverity) + "</td>\n");
         }
      }

      return( sb.toString() );
   }

   /** format the fields in the LogRecord into an HTML table row.
    * all fields returned by the select clause will show up in
    * the table row
    * @param n LogRecord to be formatted
    * @return HTML table row so formatted*/
   public String format(LogRecord n) {
      TreeNode c = selectClause;
      StringBuffer v = new StringBuffer();
      v.append("<tr>");

      // selectClause must not be null, and its pprint is traced for every row formatted.
      Cli.trace( com.ibm.log.Level.DEBUG_MID, this, "HTML format", selectClause.pprint() );
      if (c.tok.tokVal.equals("all")) {
        // Time column
        if ( n.time != null) {
          v.append("<td class=\"table-data\">" + escapeHtml(n.time) + "</td>\n");
        } else {
          v.append("<td class=\"table-data\">&nbsp;</td>\n");
        }

        // Millis column
        if ( n.timeMillis != 0L) {
          v.append("<td class=\"table-data\">" + n.timeMillis + "</td>\n");
        } else {
          v.append("<td class=\"table-data\">&nbsp;</td>\n");
        }

        // Severity column
        v.append( format_severity(n) );

        // MessageID column
        if ( n.messageId == null) {
          v.append("<td class=\"table-data\">&nbsp;</td>\n");
        } else {
          v.append("<td class=\"table-data\">" + escapeHtml(n.messageId) + "</td>\n");
        }

        // Log Text column
        v.append( format_logtext(n) );

        // Server column
        if ( n.server == null || n.server.equals("")) {
          // Server and principal treat an empty string as missing. The other fixed columns test
          // only for null.
          v.append("<td class=\"table-data\">&nbsp;</td>\n");
        } else {
          v.append("<td class=\"table-data\">" + escapeHtml(n.server) + "</td>\n");
        }

        // productid column
        if ( n.productId == null) {
          v.append("<td class=\"table-data\">&nbsp;</td>\n");
        } else {
          v.append("<td class=\"table-data\">" + escapeHtml(n.productId) + "</td>\n");
        }

        // component column
        if ( n.component == null) {
          v.append("<td class=\"table-data\">&nbsp;</td>\n");
        } else {
          v.append("<td class=\"table-data\">" + escapeHtml(n.component) + "</td>\n");
        }

        // productinstance column
        if ( n.productInstance == null) {
          v.append("<td class=\"table-data\">&nbsp;</td>\n");
        } else {
          v.append("<td class=\"table-data\">" + escapeHtml(n.productInstance) + "</td>\n");
        }

        // server format column
        if ( n.serverFormat == null) {
          v.append("<td class=\"table-data\">&nbsp;</td>\n");
        } else {
          v.append("<td class=\"table-data\">" + escapeHtml(n.serverFormat) + "</td>\n");
        }

        // Source File column
        if ( n.sourceFile == null) {
          v.append("<td class=\"table-data\">&nbsp;</td>\n");
        } else {
          v.append("<td class=\"table-data\">" + escapeHtml(n.sourceFile) + "</td>\n");
        }

        // Source Method column
        if ( n.sourceMethod == null) {
          v.append("<td class=\"table-data\">&nbsp;</td>\n");
        } else {
          v.append("<td class=\"table-data\">" + escapeHtml(n.sourceMethod) + "</td>\n");
        }

        // Source Line column
        if ( n.sourceLine == null) {
          v.append("<td class=\"table-data\">&nbsp;</td>\n");
        } else {
          v.append("<td class=\"table-data\">" + escapeHtml(n.sourceLine) + "</td>\n");
        }

        // Correlation ID column
        if ( n.correlationId == null) {
          v.append("<td class=\"table-data\">&nbsp;</td>\n");
        } else {
          v.append("<td class=\"table-data\">" + escapeHtml(n.correlationId) + "</td>\n");
        }

        // Principal column
        if ( n.principal == null || n.principal.equals("")) {
          v.append("<td class=\"table-data\">&nbsp;</td>\n");
        } else {
          v.append("<td class=\"table-data\">" + escapeHtml(n.principal) + "</td>\n");
        }

        // Process column
        if ( n.process == null) {
          v.append("<td class=\"table-data\">&nbsp;</td>\n");
        } else {
          v.append("<td class=\"table-data\">" + escapeHtml(n.process) + "</td>\n");
        }

        // Thread column
        if ( n.thread == null) {
          v.append("<td class=\"table-data\">&nbsp;</td>\n");
        } else {
          v.append("<td class=\"table-data\">" + escapeHtml(n.thread) + "</td>\n");
        }

        // Exception column
        if ( n.stackTrace == null) {
          v.append("<td class=\"table-data\">&nbsp;</td>\n");
        } else {
          v.append("<td class=\"table-data\">" + escapeHtml(n.stackTrace) + "</td>\n");
        }

        // Trace Level column
        if ( n.traceLevel == null) {
          v.append("<td class=\"table-data\">&nbsp;</td>\n");
        } else {
          v.append("<td class=\"table-data\">" + escapeHtml(n.traceLevel) + "</td>\n");
        }

        // Log Attribs column

        if ( n.logAttribs == null) {
          v.append("<td class=\"table-data\">&nbsp;</td>\n");
        } else {
          // The Log Attribs cell shows unpackLogAttribs() rather than the field itself, and is
          // empty only when logAttribs is null.
          v.append("<td class=\"table-data\">" + escapeHtml(n.unpackLogAttribs()) + "</td>\n");
        }

      } else
      if (c.tok.tokVal.equals("default")) {
        // Time column
        if ( n.time != null) {
          v.append("<td class=\"table-data\">" + escapeHtml(n.time) + "</td>\n");
        } else {
          v.append("<td class=\"table-data\">&nbsp;</td>\n");
        }

        // Severity column
        v.append( format_severity(n) );

        // MessageID column
        if ( n.messageId == null) {
          v.append("<td class=\"table-data\">&nbsp;</td>\n");
        } else {
          v.append("<td class=\"table-data\">" + escapeHtml(n.messageId) + "</td>\n");
        }

        // Log Text column
        v.append( format_logtext(n) );

        // Server column
        if ( n.server == null || n.server.equals("")) {
          v.append("<td class=\"table-data\">&nbsp;</td>\n");
        } else {
          v.append("<td class=\"table-data\">" + escapeHtml(n.server) + "</td>\n");
        }

        // productid column
        if ( n.productId == null) {
          v.append("<td class=\"table-data\">&nbsp;</td>\n");
        } else {
          v.append("<td class=\"table-data\">" + escapeHtml(n.productId) + "</td>\n");
        }

        // component column
        if ( n.component == null) {
          v.append("<td class=\"table-data\">&nbsp;</td>\n");
        } else {
          v.append("<td class=\"table-data\">" + escapeHtml(n.component) + "</td>\n");
        }

        // productinstance column
        if ( n.productInstance == null) {
          v.append("<td class=\"table-data\">&nbsp;</td>\n");
        } else {
          v.append("<td class=\"table-data\">" + escapeHtml(n.productInstance) + "</td>\n");
        }

      } else {
        // Walk the parse tree one node at a time, add columns to the row
        while (c != null) {
          // Severity and logtext are matched ignoring case, unlike "default" and "all".
          if (c.tok.tokVal.equalsIgnoreCase("severity")) {
             // The Severity column is formatted separately
             v.append(format_severity(n));
          } else 
          if (c.tok.tokVal.equalsIgnoreCase("logtext") ) {
             // Format text
             v.append(format_logtext(n));
          } else {
             // Every other column is read through getStr on the tree node. Null or empty values
             // become &nbsp;.
             String value = c.getStr(c, n);
             // if there is no information, treat the column as null
             if (value == null || value.equals("")) {
                v.append("<td class=\"table-data\">&nbsp;</td>\n");
             } else {
                v.append("<td class=\"table-data\">" + escapeHtml(value) + "</td>\n");
             }
          } 

          // Next column
          c = c.next;
        }
      }
      v.append("</tr>\n");

      // Return the string just built
      return(v.toString());
   }

   /**
    * Return true only if the string looks like a message ID:
    * 7 to 10 characters, starting with a letter from A to J followed by
    * two more upper case letters, then a run of digits, and ending with
    * one of the severity letters I, W or E.
    *
    * @param s the string to be tested
    *
    * @return boolean
    */
   public static boolean isId(String s) {
      // isId accepts exactly this shape: a first letter from A to J, two more upper case letters,
      // zero to three further letters of either case, at least three digits, and a final I, W or
      // E, 7 to 10 characters in all. For example "ABC1234I" passes, while "KBC1234I" and "ABC12I"
      // fail.
      int maxLength = 10;
      int minLength = 7;

      if (s == null || s.length() < minLength || s.length() > maxLength) {
           return false;
      }

      // Both arrays are sized for the longest ID, so indexes up to 9 are always in range. Slots
      // past the end of a shorter string stay '\0' and 0, which never match a digit or "IWE", so
      // the shorter forms below depend on their explicit s.length() tests.
      char[] c = new char[maxLength];
      int[] d = new int[maxLength];
      boolean invalid = false;
      int i;
      // Classify each character: 1 upper case, 2 lower case, 4 digit
      for (i=0; i<s.length() && i<maxLength && !invalid; i++) {
         char x = s.charAt(i);
         if (x >= 'A' && x <= 'Z') {
           c[i] = x;
           d[i] = 1;
         } else
         if (x >= 'a' && x <= 'z') {
           c[i] = x;
           d[i] = 2;
         } else
         if (x >= '0' && x <= '9') {
           c[i] = x;
           d[i] = 4;
         } else {
           // Classification stops at the first character that is not an ASCII letter or digit.
           // That slot and all later ones stay 0, so no branch below can accept the string.
           invalid = true;
         }
      }

      // valid only matters for 10 character IDs, because c[9] is set only when the string has ten
      // characters.
      boolean valid = "IWE".indexOf(c[9]) != -1;
      if (c[0] >= 'A' && c[0] <= 'J' ) {
         if (d[1] == 1 && d[2] == 1) {
            // The branches count how many of positions 3 to 5 are not digits. Each extra letter
            // there removes one allowed length, so three extra letters only fit a 10 character ID.
            if (d[3] != 4 && d[4] != 4 && d[5] != 4) {
               // If the fourth, fifth, and sixth characters are not numeric
               if (d[6] == 4 && d[7] == 4 && d[8] == 4 && valid) {
                 return( true );
               } else {
                 return( false );
               }
            } else if (d[3] != 4 && d[4] != 4) {
               // If the fourth and fifth are not numeric
               if ((d[5] == 4 && d[6] == 4 && d[7] == 4 && d[8] == 4 && valid) ||
                   (d[5] == 4 && d[6] == 4 && d[7] == 4 && "IWE".indexOf(c[8]) != -1 && s.length() == 9)) {
                 return( true );
               } else {
                 return( false );
               }
            } else if (d[3] != 4) {
               // If the fourth is not numeric
               if ((d[4] == 4 && d[5] == 4 && d[6] == 4 && d[7] == 4 && d[8] == 4 && valid) ||
                   (d[4] == 4 && d[5] == 4 && d[6] == 4 && d[7] == 4 && "IWE".indexOf(c[8]) != -1 && s.length() == 9) ||
                   (d[4] == 4 && d[5] == 4 && d[6] == 4 && "IWE".indexOf(c[7]) != -1 && s.length() == 8)) {
                 return( true );
               } else {
                 return( false );
               }
            } else {
               // If the fourth is numeric
               if ((d[3] == 4 && d[4] == 4 && d[5] == 4 && d[6] == 4 && d[7] == 4 && d[8] == 4 && valid) ||
                   (d[3] == 4 && d[4] == 4 && d[5] == 4 && d[6] == 4 && d[7] == 4 && "IWE".indexOf(c[8]) != -1 && s.length() == 9) ||
                   (d[3] == 4 && d[4] == 4 && d[5] == 4 && d[6] == 4 && "IWE".indexOf(c[7]) != -1 && s.length() == 8) ||
                   (d[3] == 4 && d[4] == 4 && d[5] == 4 && "IWE".indexOf(c[6]) != -1 && s.length() == 7)) {
                 return( true );
               } else {
                 return( false );
               }
            }
         } else {
            return( false );
         }
      } else {
         return( false );
      }
   }
}
