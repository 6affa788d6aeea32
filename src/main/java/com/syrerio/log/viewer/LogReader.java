package com.syrerio.log.viewer;

import com.ibm.log.Level;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Hashtable;

import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads one log file on its own thread. Each record is parsed as a separate XML document and
 * handed to the LogBuffer one at a time, followed by a null end marker.
 */
public class LogReader extends DefaultHandler implements Runnable {

    /**
     * These constants are used to define row delimiters and the start of
     * the record tags
     */
    private static final char NEWLINE               = '\n';
    private static final char LT_CHARACTER          = '<';
    private static final char GT_CHARACTER          = '>';
    private static final String MESSAGE             = "Message";
    private static final String TRACE               = "Trace";

    private static final String version = "1.17 07/08/02 14:16:18 1";

    private LogRecord         log;                  /* the log record */
    /**
     * Holds values from elements outside any record. Each Message or Trace starts as a copy of it.
     */
    private LogRecord         def;                  /* the continuation record */
    private String            current  = null;      /* the current tag */
    private String            fieldText = null;     /* untrimmed text of the current tag */
    private String            inputFile;            /* input file */
    private String            inputEncoding  ="UTF8";       /* input file encoding */
    private LogBuffer         lb;                   /* log buffer */
    private boolean           inRecord = false;
    private String            keyName  = null;
    private String            val      = null;
    /**
     * Holds the start tag that ended the previous chunk, e.g. "<Trace ", so the next chunk begins
     * with it.
     */
    private String remainder;       // The unforwarded records in the buffer.
    private int lineNumber;         // The raw line number.
    private int lineCount;          // The number of lines in the last record read.

    /**
     * constructor - stores parameters for documents parsing and some default
     *    LogRecords used for continuation records
     *
     * @param input_file - The log/trace file we are reading.
     * @param l_b        - The LogBuffer we will be storing records in.
     */
    public LogReader(String input_file, LogBuffer l_b)
    {
        inputFile    = input_file;
        lb           = l_b;
        remainder    = "";
        lineNumber   = 0;
        lineCount    = 0;
        log          = new LogRecord();
        def          = new LogRecord();
    }

    public LogReader(String input_file, String input_Encoding, LogBuffer l_b)
    {
        inputFile    = input_file;
        inputEncoding= input_Encoding;
        lb           = l_b;
        remainder    = "";
        lineNumber   = 0;
        lineCount	 = 0;
        log          = new LogRecord();
        def          = new LogRecord();
    }


    /**
     * This method does the parsing of the document.
     *
     * Finally a last record is dumped to signal end of record logic to the
     * merge engine.
     */
    public void run() {

        BufferedReader         reader                 = null;
        XMLReader              parser                 = new SAXParser();

        parser.setContentHandler(this);
        parser.setErrorHandler(this);
        try {
            // Do not resolve external entities in the log data.
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch (Exception e) {}
        Cli.trace(Level.DEBUG_MID, this, "run", "enter run routine");

        try {
          FileInputStream in = new FileInputStream(inputFile);
          try {
            reader = new BufferedReader(new InputStreamReader(in, inputEncoding));
          }
          finally {
            // A refused encoding leaves reader null, so the file is closed here.
            if (reader == null) in.close();
          }
          String xmlData = firstRecord(reader);

          // Loop around reading records, and parse them.
          while (xmlData != null && xmlData.length() != 0) {
              try {
                  // A Millis value that is not a number throws out of parse and is logged by the
                  // generic catch below. That record is never passed on, and the loop moves to the
                  // next chunk.
                  parser.parse(new InputSource(new StringReader(xmlData)));
              }
              catch (SAXParseException e) {
                  Object[] args = new Object[4];
                  args[0] = e;
                  args[1] = inputFile;
                  // SAX counts lines within the chunk. Adding the newlines counted in earlier
                  // chunks gives a file position, e.g. line 3 after 40 counted lines is reported
                  // as 43.
                  args[2] = new Integer(e.getLineNumber() + lineNumber);
                  args[3] = new Integer(e.getColumnNumber());
                  error(Level.WARN, this, "run", "saxparse_ex", args);
              }
              catch (Exception e) {
                  Object[] args=new Object[2];
                  args[0]=inputFile;
                  args[1]=e;
                  error(Level.FATAL, this, "run", "sax_exception", args);
              }

              // Update the current line count.
              lineNumber += lineCount;
              xmlData = nextRecord(reader);
          }
        }
        catch (Exception e) {
          // Reached when the file cannot be opened or read. The null end marker below is still
          // sent, so the merge does not wait on this reader forever.
          Object[] args = new Object[1];
          args[0] = e;
          error(Level.FATAL, this, "run", "no_input_file", args);
        }
        finally {
          // Close the file.
          if (reader != null) {
            try {
              reader.close();
            }
            catch (Exception e) {}
          }
        }

        // Dump back a null record to indicate we are done.
        dumpRecord(null);

        Cli.trace(Level.DEBUG_MID, this, "run", "exit run routine");
    }


    /**
     * This method reads the first XML recorde from the file.  It strips off the
     * file header, and makes sure the input stream is gathered on a valid
     * XML record, either a Message or Trace.
     *
     * @param reader   - The BufferedReader.
     * @return String  - The first record.
     * @throws IOException
     */
    public String firstRecord(BufferedReader reader)
      throws IOException {

      // Skip over the first record, the file header, counting its lines.
      nextRecord(reader);
      lineNumber += lineCount;

      // Return the next one.
      return nextRecord(reader);
    }


    /**
     * This method reads the next XML record from the input stream.  It will
     * read a single valid record.
     *
     * NOTE: The records are stored in <Message>, and <Trace> elements.  The
     * text from the start of the next such element on is kept for the
     * following call.
     *
     * @param reader   - The BufferedReader.
     * @return String  - The record.
     * @throws IOException
     */
    public String nextRecord(BufferedReader reader)
      throws IOException
    {
      int ch;
      // The carried start tag is already in the buffer and reading resumes after it. It is not
      // matched again, so the chunk runs to the next record start or to end of input. An empty
      // result at end of input ends the run loop.
      StringBuffer record = new StringBuffer(remainder);
      StringBuffer element = new StringBuffer();
      int startMark = 0;

      // Clear the remainder.
      remainder = "";
      // Counts only the newlines read in this call.
      lineCount = 0;
      while ((ch = reader.read()) != -1) {
        record.append((char)ch);

        // Keep track of the file contents.
        if ((char)ch == NEWLINE) {
          lineCount++;
        }

        // If the character is not a '<', we don't care.  Keep going.
        if ((char)ch != LT_CHARACTER) {
          continue;
        }

        // Get the next element so we can determine what it is.
        element.setLength(0);       // Clear the buffer.
        // Index of the '<' just appended, where a new record would begin.
        startMark = record.length() - 1;
        // The tag name ends at whitespace, '>' or end of input, and that delimiter is kept in the
        // chunk. Closing tags read as "/Message", and names such as "MessageId" do not match
        // below.
        while ( ((ch = reader.read()) != -1) && (Character.isWhitespace((char)ch) == false) && (ch != GT_CHARACTER) ) {
          element.append((char)ch);
        }

        // Append the last part of the element.
        record.append(element.toString());
        record.append((char)ch);

        // If we have the start of a <Message> or <Trace>, we have a complete record.
        // Save the last part (the next start) for the next record.
        if ( (MESSAGE.equalsIgnoreCase(element.toString())) || (TRACE.equalsIgnoreCase(element.toString())) ) {
          // Example: after reading "<Message Id=\"1\">x</Message>\n<Trace>", the chunk returned
          // ends at the newline and remainder is "<Trace>".
          remainder = record.substring(startMark);
          record.setLength(startMark);
          break;
        }
      }

      // Return the element.
      return record.toString();
    }

    /**
     * SAX callback.  start parsing the document
     */
    public void startDocument() {
        Cli.trace(Level.DEBUG_MAX, this, "startDocument", "starting document");
    }

    /**
     * SAX callback. Finish parsing the document
     */
    public void endDocument() {
        Cli.trace(Level.DEBUG_MAX, this, "endDocument", "ending document");
    }

    public void startElement(String uri,
                             String local_name,
                             String qname,
                             Attributes a) {

         // Only elements without a namespace URI are accepted. Any other element is reported and
         // ends the process.
         if (!("".equals(uri))) {
             Object   oargs[] = new Object[2];
             oargs[0]=uri;
             oargs[1]=local_name;
             error(Level.FATAL, this,  "startElement", "inv_start_element",
                      oargs);
             System.exit(-1);
         }

        current = qname;
        fieldText = null;

        if (qname!=null) {

            if (qname.equalsIgnoreCase("Message") |
                qname.equalsIgnoreCase("Trace")) {
                // Each record starts from a copy, so filling its fields leaves def unchanged.
                inRecord=true;
                /* use cached default */
                log = def.my_clone();
            } else {
                // Outside a record, elements write straight into def, so their values carry into
                // every later record through the copy.
                if (!inRecord)
                    log = def;
                if (qname.equalsIgnoreCase("server") |
                    qname.equalsIgnoreCase("productid") |
                    qname.equalsIgnoreCase("component") |
                    qname.equalsIgnoreCase("productinstance")) {
                    // characters() appends to a field's current text. These four are cleared first
                    // so a new value replaces the default instead of being added to it.
                    if (qname.equalsIgnoreCase("server")) {
                        log.serverFormat=null;
                        log.server=null;
                    }
                    else
                        if (qname.equalsIgnoreCase("productid"))
                            log.productId =    null;
                    else
                        if (qname.equalsIgnoreCase("component"))
                            log.component =    null;
                    else
                        log.productInstance =   null;
                }
            }
        }

        if (a!=null) {
            for (int i = 0; i < a.getLength(); i++) {
                // Attributes apply to whichever element carries them, inside or outside a record.
                String aname = a.getLocalName(i); // Attr name
                if (aname.equalsIgnoreCase("FileName")) {
                    log.sourceFile    = a.getValue(i);
                }
                else
                    if (aname.equalsIgnoreCase("Method")) {
                        log.sourceMethod  = a.getValue(i);
                    }
                    else
                        if (aname.equalsIgnoreCase("Line")) {
                            log.sourceLine    = a.getValue(i);
                        }
                        else
                            if (aname.equalsIgnoreCase("Millis")) {
                                // A record without a Millis attribute keeps the value in def,
                                // which is 0 unless set outside a record. Merge orders records by
                                // this value.
                                log.timeMillis    = Long.parseLong(a.getValue(i));
                            }
                            else
                                if (aname.equalsIgnoreCase("Id")) {
                                    log.messageId     = a.getValue(i);
                                }
                                else
                                    if (aname.equalsIgnoreCase("Severity")) {
                                        log.messageSeverity = a.getValue(i);
                                    }
                                    else
                                        if (aname.equalsIgnoreCase("Level")) {
                                            log.traceLevel     = a.getValue(i);
                                        }
                                        else
                                            if (aname.equalsIgnoreCase("Format")) {
                                                log.serverFormat = a.getValue(i);
                                            }
                                            else
                                                if (aname.equalsIgnoreCase("Type")) {
                                                    log.transInfoType = a.getValue(i);
                                                }
                                                else
                                                    if (aname.equalsIgnoreCase("Catalog")) {
                                                        log.transInfoCatalog = a.getValue(i);
                                                    }
                                                    else
                                                        if (aname.equalsIgnoreCase("SetId")) {
                                                            log.transInfoSetId = a.getValue(i);
                                                        }
                                                        else
                                                            if (aname.equalsIgnoreCase("MsgKey")) {
                                                                log.transInfoMsgKey = a.getValue(i);
                                                            }
        }

    }
}

/**
 * SAX callback.  The recognized elements are set into the data structure
 * represented by the log field of the LogReader class.
 */
public void endElement(String uri, String local_name, String qName) {
    fieldText = null;
    if (!("".equals(uri)))  {
        Object   oargs[] = new Object[2];
        oargs[0]=uri;
        oargs[1]=local_name;
        error(Level.FATAL, this,  "endElement", "inv_end_element",
                      oargs);
    }

    if (qName!=null) {

        if (qName.equalsIgnoreCase("Message") | qName.equalsIgnoreCase("Trace")) {
            inRecord=false;

            // Takes the tag name as written, replacing any text read from an Element child.
            log.element=qName;

            // Blocks until the merge has taken this reader's previous record.
            dumpRecord(log);
        } else {
            if (qName.equalsIgnoreCase("Value")) { /* pass on to the log record */

                 if (log.logAttribs==null)
                     log.logAttribs = new  Hashtable();

                 // A Value with no preceding Key is stored under the key "null", and a later one
                 // replaces it.
                 if (keyName==null)
                     keyName = "null";
                 log.logAttribs.put(keyName,val);

                 // Reset so the next Key/Value pair does not append to these.
                 keyName=null;
                 val=null;
            }
        }
    }
}


/* This method is invoked whenever a tags data needs to be loaded into
 * the log structure by the characters method.
 */
private String load_field(String old, char ch[], int start, int length)
{
   /* clean up the results */
   String tmp;

   // SAX may split one text node across several characters() calls. Pieces are appended to the
   // untrimmed text so far, kept in fieldText, and only the result is trimmed.
   if (fieldText != null)
       tmp = fieldText + new String(ch, start, length);
   else if (old != null)
       tmp = old + new String(ch, start, length);
   else
       tmp = new String(ch, start, length);

   fieldText = tmp;
   tmp = tmp.trim();
   return tmp;
}

/**
 * SAX callback
 */
public void characters(char ch[], int start, int length) {

    // current is never cleared on an end tag, so text after a closing tag still goes to the last
    // opened field. Trimming keeps whitespace-only runs from changing it.
    if (current!=null) {
        if (current.equalsIgnoreCase("Time"))
            log.time = load_field(log.time, ch,start,length);
        else
            if (current.equalsIgnoreCase("Server"))
                log.server = load_field(log.server, ch,start,length);
        else
            if (current.equalsIgnoreCase("Element"))
                log.element = load_field(log.element, ch,start,length);
        else
            if (current.equalsIgnoreCase("ProductId"))
                log.productId = load_field(log.productId, ch,start,length);
        else
            if (current.equalsIgnoreCase("Component"))
                log.component = load_field(log.component, ch,start,length);
        else
            if (current.equalsIgnoreCase("ProductInstance"))
                log.productInstance = load_field(log.productInstance,
                                                 ch,start,length);
        else
            if (current.equalsIgnoreCase("LogText"))
                log.logText = load_field(log.logText, ch,start,length);
        else
            if (current.equalsIgnoreCase("CorrelationId"))
                log.correlationId = load_field(log.correlationId,
                                               ch,start,length);
        else
            if (current.equalsIgnoreCase("Principal"))
                log.principal = load_field(log.principal, ch,start,length);
        else
            if (current.equalsIgnoreCase("Process"))
                log.process = load_field(log.process, ch,start,length);
        else
            if (current.equalsIgnoreCase("Thread"))
                log.thread = load_field(log.thread, ch,start,length);
        else
            if (current.equalsIgnoreCase("Exception"))
                log.stackTrace = load_field(log.stackTrace, ch,start,length);
        else
            if (current.equalsIgnoreCase("MessageId"))
                log.messageId = load_field(log.messageId, ch,start,length);
        else
            if (current.equalsIgnoreCase("TraceLevel"))
                log.traceLevel = load_field(log.traceLevel, ch,start,length);
        else
            if (current.equalsIgnoreCase("Severity"))
                log.messageSeverity = load_field(log.messageSeverity,
                                           ch,start,length);
        else
            if (current.equalsIgnoreCase("Key") | current.equalsIgnoreCase("KeyName"))
                keyName  = load_field(keyName,ch,start,length);
        else
            if (current.equalsIgnoreCase("Value"))
                val = load_field(val,ch,start,length);
    }
}


    private static void error(Level level, Object processedBy, String method, String messageId, Object[] inserts)
    {
        Cli.pdlogger.message(level, processedBy, method, messageId, inserts);
    }


    /**
     * This method dumps the log record into the log buffer.
     *
     * @param record - The record to dump
     */
    public void dumpRecord(LogRecord record) {
      // putEvent blocks while the buffer holds an unconsumed record, so the reader runs at most
      // one record ahead of the merge.
      lb.putEvent(record);
    }
}
