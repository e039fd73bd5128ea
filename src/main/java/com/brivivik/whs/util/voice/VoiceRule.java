/*
 * Holds one voice command rule: a compiled regular expression, an action kind and a default value.
 * Spoken text is tested with a full match, and value() returns either the default or, when the
 * default starts with "${", a capture group taken from the text.
 */
package com.brivivik.whs.util.voice;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VoiceRule {
    private String _identifier;
    private Pattern _pattern;
    private Action _action;
    private String _defaultValue;

    public enum Action { KEY, GOTO }

    public VoiceRule(String identifier, String pattern, Action action, String defaultValue) {
        _identifier = identifier;
        _pattern = Pattern.compile(pattern);
        _action = action;
        _defaultValue = defaultValue;
    }

    public boolean matches(String value) {
        return _pattern.matcher(value).matches();
    }

    /**
     * The group number is the single character after "${", so "${1}" gives group 1. The first find
     * whose group is not null wins, with its spaces removed, so "1 2" becomes "12"; otherwise the
     * default itself is returned.
     */
    public String value(String value) {
        if (_defaultValue.startsWith("${")) {
            Matcher matcher = _pattern.matcher(value);
            // use the capture group defined in the default value
            int group = Integer.valueOf(_defaultValue.substring(2, 3));
            while (matcher.find()) {
                String mvalue = matcher.group(group);
                if (mvalue != null)
                    return mvalue.replace(" ", "");
            }
        }
        return _defaultValue;
    }

    public String id() { return _identifier; }
    public Action getAction() { return _action; }

    @Override
    public String toString() {
        return "VoiceRule [identifier=" + _identifier + ", pattern=" + _pattern + ", action="
                + _action + ", defaultValue=" + _defaultValue + "]";
    }

}
