/*
 * Holds the fields of one parsed Message or Trace log entry, which package code such as
 * LogReader's SAX callbacks fills directly. my_clone makes a shallow copy that serves as the
 * template for the next record. The two unpack methods render the key/value attributes and the
 * translation fields as single strings for output.
 */
package com.syrerio.log.viewer;

import java.util.Enumeration;
import java.util.Hashtable;

public class LogRecord {

   private static String version = "1.9 07/08/02 14:17:03 1";

   String   element;
   String   time;
   /**
    * Parsed from the Millis attribute; Merge orders records across input files by this value.
    */
   long     timeMillis;               /* time in millis */
   String   server;
   String   serverFormat;
   String   productId;              /* the productId tag */
   String   component;              /* the component tag */
   String   productInstance;

   String   logText;                 /* any text which the application */
                                     /* logger has generated */
   String   sourceFile;
   String   sourceMethod;
   String   sourceLine;
   String   correlationId;
   String   principal;
   String   process;
   String   thread;
   String   stackTrace;
   String   messageId;
   String   messageSeverity;
   String   traceLevel;
   /**
    * Key/value pairs gathered from Value elements; null until the first one is stored.
    */
   Hashtable   logAttribs;

   String   transInfoType;
   String   transInfoCatalog;
   String   transInfoSetId;
   String   transInfoMsgKey;



   /**
    * my_clone - copy a record
    */
   public LogRecord my_clone()
   {
       /* not the most eloquent way of cloning I guess ;) */
       LogRecord tmp = new LogRecord();

       // Every field is copied except element and time, which stay null in the copy.
       tmp.timeMillis           = timeMillis;
       tmp.server               = server;
       tmp.serverFormat         = serverFormat;
       tmp.productId            = productId;
       tmp.component            = component;
       tmp.productInstance      = productInstance;
       tmp.logText              = logText;
       tmp.sourceFile           = sourceFile;
       tmp.sourceMethod         = sourceMethod;
       tmp.sourceLine           = sourceLine;
       tmp.correlationId        = correlationId;
       tmp.principal            = principal;
       tmp.process              = process;
       tmp.thread               = thread;
       tmp.stackTrace           = stackTrace;
       tmp.messageId            = messageId;
       tmp.messageSeverity      = messageSeverity;
       tmp.traceLevel           = traceLevel;

       tmp.transInfoType        = transInfoType;
       tmp.transInfoCatalog     = transInfoCatalog;
       tmp.transInfoSetId       = transInfoSetId;
       tmp.transInfoMsgKey      = transInfoMsgKey;

       // Only the reference is copied, so the copy and the original share one table, and a put
       // through either shows in both.
       tmp.logAttribs           = logAttribs;

       return tmp;
   }


   /*
    * access to the hash table of key/value pairs
    */

   public String unpackLogAttribs()
   {

         StringBuffer atts = null;  /* name=value */

         if (logAttribs!=null) {
             Enumeration e = logAttribs.keys();
             atts = new StringBuffer();

             String key;
             String val;

             while( e.hasMoreElements()) {
                key   = e.nextElement().toString();
                // The entry is looked up again by the key's string form, which finds it because
                // LogReader stores string keys.
                val   = logAttribs.get(key).toString();
                // Every pair ends with a space, so a table holding a→1 gives "a=1 "; pairs come in
                // the Hashtable's enumeration order.
                atts.append(key+"="+val+" ");
             }
        }
        else
            return "";

        return atts.toString();
   } /* unpackLogAttribs */

   
   public String unpackTranslationInfo()
   {
   	String transInfo = "";
   	if (null != this.transInfoType)
   	{
   		// Only the type is followed by a space: with all four set to T, C, S and K the result is
   		// "T C[S][K]", and with none set it is "".
   		transInfo = this.transInfoType+" ";
   		
   	}
   	if (null != this.transInfoCatalog)
   	{
   		transInfo += this.transInfoCatalog;
   	}
   	if (null != this.transInfoSetId)
   	{
   		transInfo += "[" + this.transInfoSetId + "]";
   	}
   	if (null != this.transInfoMsgKey)
   	{
   		transInfo += "[" + this.transInfoMsgKey + "]";
   	}
   	
   	return(transInfo);	
   }
}
