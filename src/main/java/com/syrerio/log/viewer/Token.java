/*
 * Holds one lexical token: a type name and either text or an integer value. ScanQuery fills the
 * package-private fields, and QueryTree and TreeNode read them. The static word lists drive the
 * scanner's classification.
 */
package com.syrerio.log.viewer;

public class Token
{
    private static String version = "1.7 03/05/01 14:09:28 1";
    /**
     * One of the names in tokenTypes; ROOT appears only on the query tree's root node.
     */
    String tokType;   // The type of token
    String tokVal;    // Token Value
    int tokInt;       // Any integer value associated with the token

    // recognized column labels
    public static String[] columnLabels = { "true", "default", "all", "Element", "Time", "Millis", "Server",
                                            "ServerFormat", "ProductId", "Component", "ProductInstance",
                                            "LogText", "SourceFile", "SourceMethod", "SourceLine",
                                            "TranslationInfo", "CorrelationId", "Principal",
                                            "Process", "Thread", "Exception", "MessageId",
                                            "TraceLevel", "Severity", "LogAttribs" } ;


    /**
     * ScanQuery checks these after columnLabels, so a word listed in both would count as a column
     * label.
     */
    public static String[] booleanOps = { "OR", "AND" } ;
    public static String[] reservedWords = { "select", "where" } ;

    // token types
    public static String[] tokenTypes = { "COLUMNLABEL", "RESERVED", "CONDITIONALOP",
                                   "BOOLEANOP", "STRING", "VALUE", "SEPARATOR", "ROOT"} ;

    public Token() {}

    /**
     * This form leaves tokVal null, which makes toString print tokInt instead.
     */
    public Token(String type, int nodeVal) { tokType = type; tokInt = nodeVal; tokVal = null; }

    public Token(String type, String nodeVal) { tokType = type; tokVal = nodeVal; tokInt = 0; }

    public String toString()
    {
        if(tokVal == null)
            return "[ " + tokInt + " , " + tokType + " ]";
        else
            return "[ " + tokVal + " , " + tokType + " ]";
    }

    public static String[] getTokenTypes() { return tokenTypes ; }

    public int getTokInt() { return tokInt; }

    public String getTokType() { return tokType; }

    public String getTokVal() { return tokVal; }
}
