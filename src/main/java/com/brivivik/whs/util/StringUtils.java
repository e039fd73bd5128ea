/*
 * Null-aware string comparison, where two nulls count as equal, and list joining.
 */
package com.brivivik.whs.util;

import java.util.List;

public class StringUtils
{
    public static boolean equals(String s1, String s2)
    {
        return (s1 == null) ? (s2 == null) : s1.equals(s2);
    }

    public static String join( List<String> list, String delim )
    {
        StringBuilder sb = new StringBuilder();
        String loopDelim = "";
        for( String s : list )
        {
            // loopDelim starts empty and becomes delim after the first element, so ["a","b"] with
            // "," gives "a,b"; an empty list gives an empty string.
            sb.append( loopDelim );
            sb.append( s );
            loopDelim = delim;
        }
        return sb.toString();
    }
}
