/*
 * Loads voice rules from shared preferences and picks the rule for a recognised phrase. Spoken
 * number words are first turned into digits. Each rule is then tried in the order the
 * "voice_commands" array lists them, and the first full match is returned, or null when none
 * matches.
 */
package com.brivivik.whs.util.voice;

import android.util.Log;

import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.util.logging.LogManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VoiceRulesController {
    private static final String TAG = VoiceRulesController.class.getSimpleName();

    private List<VoiceRule> _rules = null;
    private Map<String, String> _numbers;

    public VoiceRulesController() {
        _rules = new ArrayList<VoiceRule>();

        MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
        String[] voiceCommands = prefs.getStringArray("voice_commands", null);
        for (int j = 0; j < voiceCommands.length; j++) {
            String name = prefs.getString(String.format("voice_command_%s_name", voiceCommands[j]), "unknown");
            String pattern = prefs.getString(String.format("voice_command_%s_pattern", voiceCommands[j]), "");
            String action = prefs.getString(String.format("voice_command_%s_action", voiceCommands[j]), "KEY");
            String defaultValue = prefs.getString(String.format("voice_command_%s_value", voiceCommands[j]), "");

            // Missing keys fall back to "unknown", an empty pattern, KEY and an empty value; an
            // action string other than KEY or GOTO makes valueOf throw IllegalArgumentException.
            VoiceRule vr = new VoiceRule(name, pattern, VoiceRule.Action.valueOf(action), defaultValue);
            if (LogManager.isDebug())
                Log.d(TAG, vr.toString());
            _rules.add(vr);
        }

        // Keys are regular expressions, and the \b boundaries limit replacement to whole words, so
        // "to" becomes 2 but "tomato" stays as it is.
        Map<String, String> longMap = new HashMap<String, String>();
        longMap.put("\\b(zero|oh)\\b", "0");
        longMap.put("\\b(one|won)\\b", "1");
        longMap.put("\\b(two|to|too)\\b", "2");
        longMap.put("\\b(three|tree)\\b", "3");
        longMap.put("\\b(four|for)\\b", "4");
        longMap.put("\\bfive\\b", "5");
        longMap.put("\\bsix\\b", "6");
        longMap.put("\\bseven\\b", "7");
        longMap.put("\\beight\\b", "8");
        longMap.put("\\bnine\\b", "9");
        _numbers = Collections.unmodifiableMap(longMap);
    }

    public VoiceRule match(String command) {
        String text = wordToNumeric(command);
        for (VoiceRule vr : _rules) {
            if (vr.matches(text)) {
                return vr;
            }
        }
        return null;
    }

    /**
     * Applies every word pattern in turn. The map has no fixed order, which does not change the
     * result because the digits put in never match another key. For example, "go to aisle four"
     * becomes "go 2 aisle 4". Matching is case-sensitive.
     */
    public String wordToNumeric(String text) {
        Iterator<String> it = _numbers.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            text = text.replaceAll(key, _numbers.get(key));
        }
        return text;
    }
}
