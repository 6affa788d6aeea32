/*
 * Splits a query string into Token objects one at a time, keeping exactly one token of lookahead.
 * The constructor scans the first token. nextToken returns it without consuming, while getToken
 * returns it and scans the next, so callers peek and then consume. Characters are eaten from the
 * front of a StringBuffer through peek and get, which give '\n' once it is empty; a null token
 * marks the end of input.
 */
package com.syrerio.log.viewer;

import com.ibm.log.Level;

public class ScanQuery
{
    private static String version = "1.8 07/08/02 14:15:57 1";
    /**
     * Shrinks from the front as characters are consumed and is never refilled, so each instance
     * scans one query once.
     */
    private StringBuffer queryString;
    private Token nTok;   // The next token in the input stream

    /**
     * Case-insensitive linear search, so "SELECT" and "select" are both classified as reserved.
     */
    private boolean isIn(String[] source, String text)
    {
        for(int i = 0; i < source.length; i++)
            if(text.equalsIgnoreCase(source[i]))
                return true;

        return false;
    }

    public ScanQuery(String query)
    {
        queryString = new StringBuffer(query);
        nTok = scanner();
    }

    /**
     * After the last token, this and nextToken return null on every call.
     */
    public Token getToken()
    {
        Token aTok = nTok;
        nTok = scanner();
        return aTok;
    }

    public Token nextToken() { return nTok; }

    private char peek(StringBuffer query) { return query.length() != 0 ? query.charAt(0) : '\n'; }

    private char get(StringBuffer query)
    {
        if(query.length() != 0)
        {
            char ch = query.charAt(0);
            query.deleteCharAt(0); // remove 1st char from queryString
            return ch;
        }
        else
            return '\n';
    }

    /* ------------------------------------------------
       PURPOSE: The scanner returns the next single
       instance of any token found in the
       input stream.
       ------------------------------------------------ */
    private Token scanner()
    {
        // Reads one token after skipping spaces; only ' ' counts as whitespace. For example,
        // "Time>=5" yields Time (COLUMNLABEL), then >= (CONDITIONALOP), then 5 (VALUE).
        Token  nextToken = new Token();
        StringBuffer buff = new StringBuffer();
        char   currentChar;

        while(queryString.length() != 0)
        {
            currentChar = peek(queryString);

            if(currentChar == ' ')
                get(queryString);
            else if(Character.isLetterOrDigit(currentChar))
            {
                // The word ends at the first character that is not a letter or digit, including
                // the '\n' that peek gives at the end.
                for( ; Character.isLetterOrDigit(currentChar) ; currentChar = peek(queryString))
                {
                    buff.append(currentChar);
                    get(queryString);
                }

                // The checks run in order, and the first hit wins. Column labels come first, so
                // "true" becomes a COLUMNLABEL; MATCH is the only word treated as an operator. The
                // token keeps the text as typed, not the listed spelling.
                if(isIn(Token.columnLabels, buff.toString()))
                    nextToken.tokType = "COLUMNLABEL";
                else if(isIn(Token.booleanOps, buff.toString()))
                    nextToken.tokType = "BOOLEANOP";
                else if(isIn(Token.reservedWords, buff.toString()))
                    nextToken.tokType = "RESERVED";
                else if(buff.toString().equalsIgnoreCase("MATCH"))
                    nextToken.tokType = "CONDITIONALOP";
                else
                    nextToken.tokType = "VALUE";

                nextToken.tokVal = buff.toString();
                return nextToken;
            }
            else if(currentChar == '\'')
            {
                get(queryString);
                // Everything up to the next single quote is copied verbatim, spaces included;
                // there is no escape for a quote inside the string.
                for(currentChar = peek(queryString); currentChar != '\''; currentChar = peek(queryString))
                {
                    if(currentChar == '\n')
					    Cli.error(Level.FATAL, null, "main", "scan_non_term", null);
                    buff.append(get(queryString));
                }
                get(queryString);
                return new Token("STRING", buff.toString());

            }
            else if(currentChar == '*')
            {
                get(queryString);
                // "*" becomes the label at index 2 of Token.columnLabels, so that list's order
                // matters.
                return new Token("COLUMNLABEL", Token.columnLabels[2]);
            }
            else if(currentChar == ',')
            {
                get(queryString);
                return new Token("SEPARATOR", ",");
            }
            else if(currentChar == '(')
            {
                get(queryString);
                return new Token("SEPARATOR", "(");
            }
            else if(currentChar == ')')
            {
                get(queryString);
                return new Token("SEPARATOR", ")");
            }
            else if(currentChar == '>')
            {
                get(queryString);
                // One character of lookahead joins ">="; "<=" and "<>" are joined the same way
                // below. Otherwise the one-character operator is returned and the next character
                // is left in place.
                currentChar = peek(queryString);

                if(currentChar == '=')
                {
                    get(queryString);
                    return new Token("CONDITIONALOP", ">=");
                }
                else
                    return new Token("CONDITIONALOP", ">");
            }
            else if(currentChar == '<')
            {
                get(queryString);
                currentChar = peek(queryString);

                if(currentChar == '=')
                {
                    get(queryString);
                    return new Token("CONDITIONALOP", "<=");
                }
                else if(currentChar == '>')
                {
                    get(queryString);
                    return new Token("CONDITIONALOP", "<>");
                }
                else
                    return new Token("CONDITIONALOP", "<");
            }
            else if(currentChar == '=')
            {
                get(queryString);
                return new Token("CONDITIONALOP", "=");
            }
            else if(currentChar == '\n')
                return null;
            else
            {
                // Any other character, such as a tab or '-', is reported as invalid.
                Object array [] = { String.valueOf(currentChar) } ;
                Cli.error(Level.FATAL, null, "main", "scan_invalid_char", array);
            }
        }

        // EOF token is reached
        return null;
    }
}
