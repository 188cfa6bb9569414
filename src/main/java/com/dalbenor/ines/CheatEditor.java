package com.dalbenor.ines;

import com.dalbenor.emulib.Cheat;

import java.util.regex.Pattern;

/**
 * NES cheat editor that takes raw hex, long Game Genie and short Game Genie codes and stores them
 * in ".cht" files.
 */
public class CheatEditor extends com.dalbenor.emulib.CheatEditor {

    /**
     * The basic bitch way to detect a cheat
     * @param str the string to use to detect a cheat input
     * @return true if a valid cheat line, false otherwise
     */
    @Override
    protected boolean isValidCheatLine(String str) {
        // A line must match one whole format, with surrounding spaces allowed.
        return NESCheat.rawHexPattern.matcher(str).matches()
            || NESCheat.genieLongPattern.matcher(str).matches()
            || NESCheat.genieShortPattern.matcher(str).matches();
    }

    @Override
    protected Cheat parseCheat(String str) {
        return new NESCheat(str);
    }

    @Override
    protected Pattern getCheatPattern() {
        return NESCheat.anyFormatPattern;
    }

    @Override
    protected String getCheatExtension() {
        return ".cht";
    }
}
