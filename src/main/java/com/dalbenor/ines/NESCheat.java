/*
 * Holds one NES cheat code: either eight hex characters starting 00 or 01, or eight or six letters
 * from a fixed 16-letter alphabet. setText stores a matching code trimmed and upper-cased and
 * enables it; otherwise it keeps the raw text disabled and returns false.
 */
package com.dalbenor.ines;

import com.dalbenor.emulib.Cheat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NESCheat extends Cheat {

    public static final Pattern rawHexPattern = Pattern.compile("\\s*(0[01][0-9A-F]{6})\\s*", Pattern.CASE_INSENSITIVE);
    public static final Pattern genieLongPattern = Pattern.compile("\\s*([APZLGITYEOXUKSVN]{8})\\s*", Pattern.CASE_INSENSITIVE);
    public static final Pattern genieShortPattern = Pattern.compile("\\s*([APZLGITYEOXUKSVN]{6})\\s*", Pattern.CASE_INSENSITIVE);
    /**
     * Each of the three formats needs trailing whitespace, since the final \s+ follows the whole group.
     */
    public static final Pattern anyFormatPattern = Pattern.compile("(?:(\\s*(0[01][0-9A-F]{6})\\s*)|(\\s*([APZLGITYEOXUKSVN]{8})\\s*)|(\\s*([APZLGITYEOXUKSVN]{6})\\s*))\\s+", Pattern.CASE_INSENSITIVE);

    public NESCheat()
    {
        enabled = false;
        text = null;
    }

    @Override
    public boolean setText(String newText) {
        // "Add cheat" case
        if (newText.equals("NEW-CHEAT")) {
            // NEW-CHEAT becomes an enabled AAAAAA placeholder, which fits the six-letter format.
            this.text = "AAAAAA";
            enabled = true;
            return true;
        }

        enabled = false;
        text = newText;

        // Each pattern must match the whole string apart from outer whitespace, and the formats
        // cannot overlap, so at most one matches.
        Matcher ma = genieLongPattern.matcher(newText);
        if(!ma.matches()) {
            ma = genieShortPattern.matcher(newText);
            if(!ma.matches()) {
                ma = rawHexPattern.matcher(newText);
                if(!ma.matches()) return false;
            }
        }

        // Capture valid
        enabled = true;
        text = ma.group(1).toUpperCase();
        return true;
    }

    public NESCheat(String line)
    {
        enabled = false;
        setText(line);
    }
}
