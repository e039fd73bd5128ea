package com.brivivik.whs.util;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NamedFormatter
{
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]*)\\}");

    private NamedFormatter()
    {
    }

    /**
     * Replaces each ${name} with values.get(name) as plain text, e.g. "ORDER BY t ${asc_desc}" with
     * asc_desc=DESC gives "ORDER BY t DESC". Placeholders without a value stay unchanged.
     */
    public static String format(String template, Map<String, String> values)
    {
        Matcher m = PLACEHOLDER.matcher(template);
        StringBuffer sb = new StringBuffer();
        while (m.find())
        {
            String value = values.get(m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
