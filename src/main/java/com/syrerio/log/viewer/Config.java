/*
 * Holds the log viewer's settings and fills them from command-line arguments. The constructor
 * picks input and output encodings from the os.name property, then sets html style and a default
 * query. parseCli takes -q, -s, -f and -h options and treats any other argument as an input file.
 * After the scan it checks that at least one file was given and that -q and -f were not both used.
 * If a query file was named, it is read in the input encoding. Fields for loggers, handlers and
 * trace level are only stored and returned through getters and setters.
 */
package com.syrerio.log.viewer;

import com.ibm.log.Level;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;

/** 
 * Configuration class for the LogViewer, from the command line
 * 
 */
public class Config {
    
    private static String version =
      "1.18 07/08/02 14:16:17 1"; //name.1 (for ID)  - do not change!

    // Class instance variables

    StringBuffer result = new StringBuffer();

    public static final String ENCODING_UTF8 = "UTF8";
    public static final String ENCODING_IBM1047 = "IBM-1047";
    public static final String OS_390 = "OS/390";
    public static final String OS_ZOS = "z/OS";

    // These are inter-Trace items
    public String loggingConfig = null;
    /**
     * Stored for callers through the accessors below; nothing in this class reads them.
     */
    public String traceLogger   = null;
    public String msgLogger     = null;
    public String msgFileHandler = null;
    public String trcFileHandler = null;
    public String traceLevel    = null;
    
    // Settings
    protected String[] inputFiles;
    protected String style;
    protected String queryString;
    protected String inputFileEncoding = ENCODING_UTF8;
    protected String outputFileEncoding = ENCODING_UTF8;
    /**
     * Writers built here auto-flush on println.
     */
    protected PrintWriter stream;
    
    // Usable settings
    protected boolean wrapHeaderColumns = true;
    protected boolean embeddedHTML = false;     

    // Constructor 
    public Config() {
        // Provide slightly different default settings based on OS 
        String os = System.getProperty("os.name");
        // On OS/390 or z/OS both encodings default to IBM-1047, elsewhere to UTF8.
        if (OS_390.equals(os) || OS_ZOS.equals(os)) { 
          inputFileEncoding  = ENCODING_IBM1047;
          outputFileEncoding = ENCODING_IBM1047;
        }
        inputFiles = null;
        // Called after the encodings are set, so the html writer is built with the OS-based output
        // encoding.
        setStyle("html");
        queryString =
            "select default where true";        
    }
    
    // Set methods
    public void setInputFiles(String[] files) {
        inputFiles = files;
    }
    public void setInputFileEncoding(String encoding) {
        inputFileEncoding = encoding;
    }
    public void setOutputFileEncoding(String encoding) {
        outputFileEncoding = encoding;
    }
    public void setStyle(String str) {
        style = str;
        // Only html output uses outputFileEncoding; ascii and text use the platform default
        // encoding. The writer takes the encoding at the moment of this call, so a later
        // setOutputFileEncoding does not change an existing stream.
        if (style.equalsIgnoreCase("HTML")) 
          try { 
            stream = new PrintWriter(
             new OutputStreamWriter(System.out, outputFileEncoding), true);
          }
          catch (Exception e) {
	    Cli.error(Level.FATAL, "Config", "setStyle", 
            "unsupported_encoding", new Object[] { outputFileEncoding } );
	  }
        else stream = new PrintWriter
             (new OutputStreamWriter(System.out), true);
    }
    public void setQueryString(String str) {
        queryString = str;
    }
    public void setStream(PrintWriter stream) {
        this.stream = stream;
    }
    public void setWrapHeaderColumns(boolean b) {
        this.wrapHeaderColumns = b;
    }
    public void setEmbeddedHTML(boolean b) {
        this.embeddedHTML = b;
    }

     /**
     * parse the command-line
     */
    public void parseCli(String[] args) {
        
        // Parse CLI arguments
        ArrayList inputFileNames = new ArrayList();
        String queryFileName = null;
        int queryArgFound = 0;
        // Each argument is scanned character by character, but every branch below moves cOffset to
        // the end, so one argument holds at most one option.
        for (int i = 0; i < args.length; i++) {                   
            char c;            
            int cOffset = 0;
            while(cOffset < args[i].length() ) {
                c = args[i].charAt(cOffset++);
                if (c == '-') {
                    // A lone "-" has no option letter and goes to usage.
                    if (cOffset < args[i].length())
                      c = args[i].charAt(cOffset++);
                    else Cli.usage();
                    switch (c) {
                    case 'q':
                        // The value may follow the letter directly or come as the next argument:
                        // "-qselect all where true" and "-q" "select all where true" set the same
                        // query.
                        if (cOffset < args[i].length()) {
                          queryString = args[i].substring(cOffset);
                          queryArgFound = 1;
                        }
                        else {
			    if (++i < args.length) {
			      queryString = args[i];
			      queryArgFound = 1;
			    }
			    else Cli.usage();    // Missing query
			}
                        Cli.trace(
                          Level.DEBUG_MID, "Cli", "main", 
                          "set query string to:" + queryString);
                        // When the value came from the next argument, i already points at it, so
                        // this ends that argument's scan and it is not taken as an input file.
                        cOffset = args[i].length();
                        break;
                    case 's':
                        if (cOffset < args[i].length()) 
                          setStyle(args[i].substring(cOffset));
                        else {
			    if (++i < args.length) 
			    setStyle(args[i]);
			    else Cli.usage();    // Missing style
			}
                        Cli.trace(
                          Level.DEBUG_MID, "Cli", "main", 
                          "set style to:" + style);
			// Style names are checked case-insensitively after setStyle has already built the
			// writer.
			if (!style.equalsIgnoreCase("ascii") &&
			    !style.equalsIgnoreCase("text") &&
			    !style.equalsIgnoreCase("html"))
			  Cli.error(Level.FATAL, "Cli", "main", "bad_style", 
                                    new Object[] { style } );
                        cOffset = args[i].length();
			break;
                    case 'h':
                        Cli.usage();
                        // falls through to query file handling
                    case 'f':
                        if (cOffset < args[i].length()) 
                          queryFileName = args[i].substring(cOffset);
                        else {
			    if (++i < args.length)
			    queryFileName = args[i];
			    else Cli.usage();    // Missing file
			}
                        Cli.trace(
                          Level.DEBUG_MID, "Cli", "main", 
                          "set query file to:" + queryFileName);
                        // The query file is only read after all arguments are scanned, so the
                        // input encoding is final by then.
                        cOffset = args[i].length();
                        break;
                    default:
                        Cli.usage();
                        break;
                    }
                }
                else {   // assume input file
                    // Any argument that does not start with '-' is taken whole as a file name,
                    // even one with a dash later in it.
                    inputFileNames.add(args[i]);
                    cOffset = args[i].length();
                    Cli.trace(
                      Level.DEBUG_MID, "Cli", "main", 
                      "add input file:" + args[i]);
                }
            }
        }
        Cli.trace(Level.DEBUG_MID, "Cli", "main", 
          "done parsing CLI arguments");
        // Validate CLI arguments
        if (inputFileNames.size() == 0) 
          Cli.usage();
        inputFiles = new String[inputFileNames.size()]; 
        for (int i = 0; i < inputFileNames.size(); i++) 
          inputFiles[i] = (String) inputFileNames.get(i);
        // Giving the query both inline and by file goes to usage.
        if (queryArgFound != 0 && queryFileName != null) 
          Cli.usage();
        // A query file replaces the default query string.
        if (queryFileName != null) 
          queryString = readQueryFile(queryFileName);
    }

    // Get the query string from a file
    String readQueryFile(String name) {
        // Read the query file
        StringBuffer b = new StringBuffer();
        String query = null;
        Cli.trace(Level.DEBUG_MID, "Cli", "main", 
          "enter readQueryFile routine");
        // Read input file as encoded file
        try (FileInputStream is = new FileInputStream(name)) {
            int i;
	    InputStreamReader in = new InputStreamReader(is, inputFileEncoding);
            // Reads one character at a time in the input encoding until read returns -1.
            for (i = in.read(); i != -1; i = in.read())
              b.append((char) i);
            query = b.toString(); 
        }
	catch (Exception e) {
            // A missing file, a read error or an unsupported encoding all give the same
            // no_query_file message. If Cli.error returns, the result stays null.
            Cli.error(Level.FATAL, "Cli", "main", 
            "no_query_file", new Object[] { name });
	}
        Cli.trace(Level.DEBUG_MID, "Cli", "main", 
          "leave readQueryFile routine, return:" + query);
        return(query);   
    }

    public String getLoggingConfig() {
        return loggingConfig;
    }
    public void setLoggingConfig(String str) {
        loggingConfig = str;
    }

    public String getMsgLogger() {
        return msgLogger;
    }
    public String getTraceLogger() {
        return traceLogger;
    }
    public void setMsgLogger(String str) {
        msgLogger = str;
    }
    public void setTraceLogger(String str) {
        traceLogger = str;
    }

    public String getMsgFileHandler() {
        return msgFileHandler;
    }
    public String getTrcFileHandler() {
        return trcFileHandler;
    }
    public void setMsgFileHandler(String str) {
        msgFileHandler = str;
    }
    public void setTrcFileHandler(String str) {
        trcFileHandler = str;
    }

    public String getTraceLevel() {
        return traceLevel;
    }
    public void setTraceLevel(String str) {
        traceLevel = str;
    }

}
