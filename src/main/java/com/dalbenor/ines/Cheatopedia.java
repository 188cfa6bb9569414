/*
 * Plugs NES cheats into the shared Cheatopedia: a line is a cheat only if it fully matches one of
 * NESCheat's three formats, it parses into an NESCheat, and cheat files use .cht.
 */
package com.dalbenor.ines;

import com.dalbenor.emulib.Cheat;

public class Cheatopedia extends com.dalbenor.emulib.Cheatopedia {

    @Override
    protected boolean isCheatLine(String line) {
        return NESCheat.rawHexPattern.matcher(line).matches()
            || NESCheat.genieLongPattern.matcher(line).matches()
            || NESCheat.genieShortPattern.matcher(line).matches();
    }

    @Override
    protected Cheat parseCheat(String line) {
        return new NESCheat(line);
    }

    @Override
    protected String getCheatFileExtension() {
        return ".cht";
    }
}
