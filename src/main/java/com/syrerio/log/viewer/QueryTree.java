/*
 * Parses a query of the form "select <columns> where <filter>" by recursive descent into a tree of
 * TreeNode objects, then tests log records against its filter part. The constructor drives the
 * parse. The helper methods peek at the next token with nextToken to choose a branch, then consume
 * tokens through match, all from one shared ScanQuery. The root node holds the whole query text,
 * with the column list as its left child and the filter as its right child. eval walks that right
 * subtree for each record, using the column lookups and numeric conversions inherited from
 * TreeNode.
 */
package com.syrerio.log.viewer;

import com.ibm.log.Level;
import com.ibm.regex.RegularExpression;

public class QueryTree extends TreeNode
{
    private static String version = "1.16 07/08/02 14:16:17 1";
    /**
     * Its left child heads the column list and its right child is the filter that eval(LogRecord)
     * reads.
     */
    public TreeNode root;      // Root of the tree

    /**
     * Holds one token of lookahead; every parsing method shares it, so tokens are consumed
     * strictly in query order.
     */
    private ScanQuery scanner; // returns tokens 

    public String pprint() { return root.pprint(root, ""); }

    /**
     * Consumes the next token and returns it as a leaf when its text equals tokTxt exactly, case
     * included; otherwise it reports a fatal error and throws. Callers often pass the text they
     * just peeked, and then only running out of input can fail. Passing fixed text such as "("
     * enforces the syntax.
     */
    private TreeNode match(String tokTxt)
	throws InvalidQueryTreeException
    {
        Token t;

        if((t = scanner.getToken()) == null)
        {
		Object array [] = { tokTxt } ;
		Cli.error(Level.FATAL, this, "match", "query_missing_token", array) ;
            throw new InvalidQueryTreeException();
        }

        if(t.getTokVal().equals(tokTxt))
            return new TreeNode(t);
        else
        {
		Object array [] = { t.getTokVal(), tokTxt };
		Cli.error(Level.FATAL, this, "match", "query_unexpected_token", array) ;

            throw new InvalidQueryTreeException();
        }
    }

    /**
     * The single word true becomes a leaf that eval treats as matching every record; anything else
     * must be a boolean expression.
     */
    private TreeNode filter()
	throws InvalidQueryTreeException
    {
        Token t;

        if((t  = scanner.nextToken()) == null)
        {
            Cli.error(Level.FATAL, this, "filter", "query_missing_filter", null) ;
            throw new InvalidQueryTreeException();
        }

        if(t.getTokVal().equals("true"))
            return match("true");
        else
            return bool();
    }

    /**
     * Handles a comparison "column op value", or a parenthesized expression optionally followed by
     * AND/OR and a second parenthesized expression. Since the right side must be parenthesized and
     * no operator is read after it, chains need nesting. "(a = 1) AND ((b = 2) OR (c = 3))"
     * parses. "(a = 1) AND (b = 2) OR (c = 3)" leaves OR unread, and the constructor rejects it.
     * So does "a = 1 AND b = 2".
     */
    private TreeNode bool()
	throws InvalidQueryTreeException
    {
        Token t;
        TreeNode tree1, tree2;

        if((t = scanner.nextToken()) == null)
        {
            Cli.error(Level.FATAL, this, "bool", "query_missing_filter", null) ;
            throw new InvalidQueryTreeException();
        }

        if(t.getTokVal().equals("("))
        {
            match("(");
            tree1 = bool();
            match(")");
            // Running out of tokens here is valid: the expression simply ended at the closing
            // parenthesis.
            if((t = scanner.nextToken()) == null)
                return tree1;
            else
            {
                if(t.getTokType().equals("BOOLEANOP"))
                {
                    tree2 = match(t.getTokVal());
                    match("(");
                    TreeNode tree3 = bool();
                    match(")");
                    tree2.left = tree1;
                    tree2.right = tree3;
                    return tree2;
                }

                // A token that is not AND/OR, such as an enclosing ")", is left for the caller to
                // consume.
                return tree1;
            }
        }
        else if(t.getTokType().equals("COLUMNLABEL"))
        {
            tree1 = match(t.getTokVal());
            // t is now the 'operand' token
            if((t = scanner.nextToken()) == null)
            {
                Cli.error(Level.FATAL, this, "bool", "query_missing_operand", null) ;
                throw new InvalidQueryTreeException();
            }

            if(t.getTokType().equals("CONDITIONALOP"))
            {
                // The comparison node takes the column as its left child and the literal as its
                // right child, the shape eval expects.
                tree2 = match(t.getTokVal());
                tree2.right = value();
                tree2.left = tree1;
            }
            else
            {
                Object array [] = { t.getTokVal() };
		Cli.error(Level.FATAL, this, "bool", "query_invalid_cond_oper", array);
                throw new InvalidQueryTreeException();
            }

            return tree2;
        }
        else
        {
		Object array [] = { t.getTokVal() } ;
		Cli.error(Level.FATAL, this, "bool", "query_invalid_column_where", array);
            throw new InvalidQueryTreeException();
        }
    }

    /**
     * Accepts a bare alphanumeric word or a quoted string, whose quotes the scanner has already
     * removed. A literal containing characters such as '-' or ':' therefore has to be quoted.
     */
    private TreeNode value()
	throws InvalidQueryTreeException
    {
        Token t;
        TreeNode tree1;

        if((t = scanner.nextToken()) == null)
        {
		Cli.error(Level.FATAL, this, "value", "query_missing_value", null);
            throw new InvalidQueryTreeException();
        }

        if(t.getTokType().equals("VALUE"))
            tree1 = match(t.getTokVal());
        else if(t.getTokType().equals("STRING"))
            tree1 = match(t.getTokVal());
        else
        {
            Object array[] = {t.getTokVal()};
            Cli.error(Level.FATAL, this, "value", "query_invalid_cond_oper", array);
            throw new InvalidQueryTreeException();
        }

        return tree1;
    }

    /**
     * Builds the column list as a chain through next links: "Time, Server where" yields Time ->
     * Server. Any token other than a comma ends the list and is left for the constructor's
     * match("where").
     */
    private TreeNode labels()
	throws InvalidQueryTreeException
    {
        Token t;
        TreeNode tree1;

        if((t = scanner.nextToken()) == null)
        {
		Cli.error(Level.FATAL, this, "labels", "query_missing_column", null);
            throw new InvalidQueryTreeException();
        }

        if(t.getTokType().equals("COLUMNLABEL"))
        {
            tree1 = match(t.getTokVal());

            // Input may not end right after a column, because a where clause must still follow.
            if((t = scanner.nextToken()) == null)
            {
			Cli.error(Level.FATAL, this, "labels", "query_missing_where", null);
                throw new InvalidQueryTreeException();
            }

            if(t.getTokVal().equals(","))
            {
                match(",");
                tree1.next = labels();
            }
        }
        else
        {
            Object[] array = new Object[] {t.getTokVal()};
            Cli.error(Level.FATAL, this, "labels", "query_invalid_column", array);
            throw new InvalidQueryTreeException();
        }

        return tree1;
    }

    /**
     * A scanned "*" carries type COLUMNLABEL, so labels() accepts it as well.
     */
    private TreeNode column_labels()
	throws InvalidQueryTreeException
    {
        Token t;
        TreeNode tree1;

        if((t = scanner.nextToken()) == null)
        {
		Cli.error(Level.FATAL, this, "column_labels", "query_missing_column", null);
            throw new InvalidQueryTreeException();
        }

        if(t.getTokVal().equals("*"))
            tree1 = match("*");
        else
            tree1 = labels();

        return tree1;
    }

    /* -------------------------------------------------
       PURPOSE: The constructor constructs a parse tree.
       ------------------------------------------------- */
    public QueryTree(String query)
	throws InvalidQueryTreeException
    {
        Token t;
	scanner = new ScanQuery(query);
		
        // The root's token keeps the whole query text and is never matched against input.
        root = new TreeNode(new Token("ROOT", query)) ;

        match("select");
        root.left = column_labels();
        match("where");
        root.right = filter();

        // Any token left after the filter, such as a second top-level boolean operator, makes the
        // whole query invalid.
        if((t = scanner.nextToken()) != null)
        {
			Object [] array = new Object[] { t.getTokVal() } ;
			Cli.error(Level.FATAL, this, "QueryTree", "query_unexpected_char", array) ;

		 	throw new InvalidQueryTreeException();
        }
        else
			Cli.trace(Level.DEBUG_MID, this, "QueryTree", pprint());
    }

    /**
     * Only the filter subtree decides a match; the column list is not consulted.
     */
    public boolean eval(LogRecord record) { return eval(root.right, record); }

    /**
     * AND/OR nodes combine their children with short-circuit && and ||. Comparison nodes read the
     * left column's text from the record via getStr and compare it with the right literal.
     */
    public boolean eval(TreeNode t, LogRecord record)
    {
        Cli.trace(Level.DEBUG_MID, this, "eval", t.pprint()) ;

		String rootTokenVal = t.tok.tokVal;
        boolean isMatch = false;

        if(rootTokenVal.equals("true"))
        {
            isMatch = true;
		     Cli.trace(Level.DEBUG_MAX, this, "eval", "eval true");
            return isMatch;
        }
        else if(rootTokenVal.equals("="))
        {
            String nodeLeftVal = t.left.tok.tokVal;
            // getStr returns "not found" for a column it does not map, so such columns compare
            // against that text rather than null.
            String leftTxt = getStr(t.left, record) ;
            // For log text with a space after its first word: if HTMLFormatter.isId accepts that
            // word, the literal may equal either the rest or the whole text; otherwise, and for a
            // text with no such space, it must equal the whole text.
            if(nodeLeftVal.equalsIgnoreCase("logtext"))
            {
                if(null != leftTxt) {
                    int idx = leftTxt.indexOf(" ");
                    if(idx > 0) {
                        String text = leftTxt.substring(idx + 1);
                        String msgId = leftTxt.substring(0, idx);
                        if( HTMLFormatter.isId( msgId ) ) {
                            isMatch = text.equals(t.right.tok.tokVal);
                            if(!isMatch)
                                isMatch = leftTxt.equals(t.right.tok.tokVal);
                        } else {
                            isMatch = leftTxt.equals(t.right.tok.tokVal);
                        }
                    }
                    else
                        isMatch = leftTxt.equals(t.right.tok.tokVal);
                }
            }
            else if(null != leftTxt)
                isMatch = leftTxt.equals(t.right.tok.tokVal);

		    Cli.trace(Level.DEBUG_MAX, this, "eval",
                         t.right.tok.tokVal + " '=' " + leftTxt + " -> " + isMatch);
            return isMatch;
        }
        else if(rootTokenVal.equals("<"))
        {
            String nodeLeftVal = t.left.tok.tokVal;
            String leftTxt = getStr(t.left, record) ;
            String rightTxt = t.right.tok.tokVal;

            if(null != leftTxt)
            {
                // For time, millis, sourceline, severity and tracelevel, both texts go through
                // getLongVal(column, text) and compare as numbers; other columns use
                // case-sensitive String.compareTo. For SourceLine, "90" < "100" is true
                // numerically but false as text. The record's time string is parsed by dateToLong
                // here; its millis field is not used. Unconvertible text becomes 0, or
                // Integer.MAX_VALUE for an unknown level name.
                if(compareAsLong(nodeLeftVal))
                    isMatch = getLongVal(nodeLeftVal, leftTxt) < getLongVal(nodeLeftVal, rightTxt);
                else
                    isMatch = leftTxt.compareTo(rightTxt) < 0;

			    Cli.trace(Level.DEBUG_MAX, this, "eval",
                         rightTxt + " '" + rootTokenVal + "' " + leftTxt + " -> " + isMatch);
                return isMatch;
            }
        }
        else if(rootTokenVal.equals(">"))
        {
            String nodeLeftVal = t.left.tok.tokVal;
            String leftTxt = getStr(t.left, record) ;
            String rightTxt = t.right.tok.tokVal;

            if(null != leftTxt)
            {
                // Same numeric-or-text rule as the < case, with the operator reversed.
                if(compareAsLong(nodeLeftVal))
                    isMatch = getLongVal(nodeLeftVal, leftTxt) > getLongVal(nodeLeftVal, rightTxt);
                else
                    isMatch = leftTxt.compareTo(rightTxt) > 0;

			    Cli.trace(Level.DEBUG_MAX, this, "eval",
                         rightTxt + " '" + rootTokenVal + "' " + leftTxt + " -> " + isMatch);
                return isMatch;
            }
        }
        else if(rootTokenVal.equals(">="))
        {
            String nodeLeftVal = t.left.tok.tokVal;
            String leftTxt = getStr(t.left, record) ;
            String rightTxt = t.right.tok.tokVal;

           if(null != leftTxt)
            {
                if(compareAsLong(nodeLeftVal))
                    isMatch = getLongVal(nodeLeftVal, leftTxt) >= getLongVal(nodeLeftVal, rightTxt);
                else
                    isMatch = leftTxt.compareTo(rightTxt) >= 0;
			    Cli.trace(Level.DEBUG_MAX, this, "eval",
                         rightTxt + " '" + rootTokenVal + "' " + leftTxt + " -> " + isMatch);
                return isMatch;
            }
        }
        else if(rootTokenVal.equals("<="))
        {
            String nodeLeftVal = t.left.tok.tokVal;
            String leftTxt = getStr(t.left, record) ;
            String rightTxt = t.right.tok.tokVal;
            if(null != leftTxt)
            {
                if(compareAsLong(nodeLeftVal))
                    isMatch = getLongVal(nodeLeftVal, leftTxt) <= getLongVal(nodeLeftVal, rightTxt);
                else
                    isMatch = leftTxt.compareTo(rightTxt) <= 0;
                Cli.trace(Level.DEBUG_MAX, this, "eval",
                         rightTxt + " '" + rootTokenVal + "' " + leftTxt + " -> " + isMatch);
                return isMatch;
            }
        }
        else if(rootTokenVal.equals("<>"))
        {
            String leftTxt = getStr(t.left, record) ;
            if(leftTxt != null)
            {
                // Inequality always compares text, even for numeric columns, so for SourceLine
                // "090" <> "90" is true.
                isMatch = leftTxt.compareTo(t.right.tok.tokVal) != 0;
				Cli.trace(Level.DEBUG_MAX, this, "eval",
                         t.right.tok.tokVal + " '<>' " + leftTxt + " -> " + isMatch);
                return isMatch;
            }
        }
        else if(rootTokenVal.equalsIgnoreCase("MATCH"))
        {
            String leftTxt = getStr(t.left, record) ;
            if(leftTxt != null)
            {
                // A RegularExpression is built from the literal again for every record evaluated.
                isMatch = new RegularExpression(t.right.tok.tokVal).matches(leftTxt);
				Cli.trace(Level.DEBUG_MAX, this, "eval",
                         t.right.tok.tokVal + " 'MATCH' " + leftTxt + " -> " + isMatch);
							return isMatch;
            }
        }
        else if(rootTokenVal.equals("AND"))
        {
            isMatch = eval(t.left, record) && eval(t.right, record);
            return isMatch;
        }
        else if(rootTokenVal.equals("OR"))
        {
            isMatch = eval(t.left, record) || eval(t.right, record);
            return isMatch;
        }

        // Reached for node texts not handled above and for comparisons whose record value is null.
        return false;
    }
}
