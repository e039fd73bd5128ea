package com.brivivik.whs.util;

import com.brivivik.whs.app.MoxiDefaults;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StringFormatters
{
    private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|amp|lt|gt|quot|apos);");
    // Each entity name is followed by the character it stands for.
    private static final String NAMED = "amp&lt<gt>quot\"apos'";

    private StringFormatters()
    {
    }

    /**
     * Removes one leading article (case-insensitive) for sorting, e.g. "The Wire" gives "Wire".
     * Same articles as the SQL side, QueryHelper.stripArticles. Null gives null.
     */
    public static String stripArticles(String s)
    {
        if (s == null)
        {
            return null;
        }
        // Each article ends with a space, so only a whole leading word matches.
        for (String article : MoxiDefaults.defaults().getIgnoredArticlesSort())
        {
            if (s.regionMatches(true, 0, article, 0, article.length()))
            {
                return s.substring(article.length());
            }
        }
        return s;
    }

    public static String xmlEncode(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Inverse of xmlEncode; also decodes numeric entities (&#39; &#x27;).
     */
    public static String xmlDecode(String s)
    {
        Matcher m = ENTITY.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find())
        {
            String e = m.group(1);
            String r;
            if (e.charAt(0) != '#')
            {
                int i = NAMED.indexOf(e);
                r = NAMED.substring(i + e.length(), i + e.length() + 1);
            }
            else
            {
                boolean hex = e.length() > 1 && (e.charAt(1) == 'x' || e.charAt(1) == 'X');
                r = new String(Character.toChars(Integer.parseInt(e.substring(hex ? 2 : 1), hex ? 16 : 10)));
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(r));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
