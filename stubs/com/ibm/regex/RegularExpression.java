// Stand-in for the logging library's regular expression class, which is not to be had here.
// It hands the work to the regex engine served in xerces:xercesImpl.
package com.ibm.regex;

public class RegularExpression {
    private final org.apache.xerces.impl.xpath.regex.RegularExpression pattern;

    public RegularExpression(String regex) {
        pattern = new org.apache.xerces.impl.xpath.regex.RegularExpression(regex);
    }

    /** True when the pattern is found anywhere in the text. */
    public boolean matches(String text) {
        return pattern.matches(text);
    }
}
