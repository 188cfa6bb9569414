/*
 * Gives the shared palette editor a built-in table of 64 colors, used both as the starting list
 * and as the source of entry names. newEmptyList returns a new list of new entries built from
 * every table entry, in table order. createEntry pairs any given color with the name of the table
 * row it falls on.
 */
package com.dalbenor.ines;

import com.dalbenor.emulib.PalEntry;

import java.util.ArrayList;

public class PaletteEditor extends com.dalbenor.emulib.PaletteEditor {

    /**
     * Indexed by row, named Color 0 to Color 63; callers of newEmptyList get new PalEntry objects
     * built from these rather than the table's own objects.
     */
    private static final PalEntry PALETTE[] = {
        new PalEntry("Color 0", 0x808080),
        new PalEntry("Color 1", 0x003DA6),
        new PalEntry("Color 2", 0x0012B0),
        new PalEntry("Color 3", 0x440096),
        new PalEntry("Color 4", 0xA1005E),
        new PalEntry("Color 5", 0xC70028),
        new PalEntry("Color 6", 0xBA0600),
        new PalEntry("Color 7", 0x8C1700),
        new PalEntry("Color 8", 0x5C2F00),
        new PalEntry("Color 9", 0x104500),
        new PalEntry("Color 10", 0x054A00),
        new PalEntry("Color 11", 0x00472E),
        new PalEntry("Color 12", 0x004166),
        new PalEntry("Color 13", 0x000000),
        new PalEntry("Color 14", 0x050505),
        new PalEntry("Color 15", 0x050505),
        new PalEntry("Color 16", 0xC7C7C7),
        new PalEntry("Color 17", 0x0077FF),
        new PalEntry("Color 18", 0x2155FF),
        new PalEntry("Color 19", 0x8237FA),
        new PalEntry("Color 20", 0xEB2FB5),
        new PalEntry("Color 21", 0xFF2950),
        new PalEntry("Color 22", 0xFF2200),
        new PalEntry("Color 23", 0xD63200),
        new PalEntry("Color 24", 0xC46200),
        new PalEntry("Color 25", 0x358000),
        new PalEntry("Color 26", 0x058F00),
        new PalEntry("Color 27", 0x008A55),
        new PalEntry("Color 28", 0x0099CC),
        new PalEntry("Color 29", 0x212121),
        new PalEntry("Color 30", 0x090909),
        new PalEntry("Color 31", 0x090909),
        new PalEntry("Color 32", 0xFFFFFF),
        new PalEntry("Color 33", 0x0FD7FF),
        new PalEntry("Color 34", 0x69A2FF),
        new PalEntry("Color 35", 0xD480FF),
        new PalEntry("Color 36", 0xFF45F3),
        new PalEntry("Color 37", 0xFF618B),
        new PalEntry("Color 38", 0xFF8833),
        new PalEntry("Color 39", 0xFF9C12),
        new PalEntry("Color 40", 0xFABC20),
        new PalEntry("Color 41", 0x9FE30E),
        new PalEntry("Color 42", 0x2BF035),
        new PalEntry("Color 43", 0x0CF0A4),
        new PalEntry("Color 44", 0x05FBFF),
        new PalEntry("Color 45", 0x5E5E5E),
        new PalEntry("Color 46", 0x0D0D0D),
        new PalEntry("Color 47", 0x0D0D0D),
        new PalEntry("Color 48", 0xFFFFFF),
        new PalEntry("Color 49", 0xA6FCFF),
        new PalEntry("Color 50", 0xB3ECFF),
        new PalEntry("Color 51", 0xDAABEB),
        new PalEntry("Color 52", 0xFFA8F9),
        new PalEntry("Color 53", 0xFFABB3),
        new PalEntry("Color 54", 0xFFD2B0),
        new PalEntry("Color 55", 0xFFEFA6),
        new PalEntry("Color 56", 0xFFF79C),
        new PalEntry("Color 57", 0xD7E895),
        new PalEntry("Color 58", 0xA6EDAF),
        new PalEntry("Color 59", 0xA2F2DA),
        new PalEntry("Color 60", 0x99FFFC),
        new PalEntry("Color 61", 0xDDDDDD),
        new PalEntry("Color 62", 0x111111),
        new PalEntry("Color 63", 0x111111)
    };

    @Override
    protected ArrayList<PalEntry> newEmptyList()
    {
        ArrayList<PalEntry> ret = new ArrayList<PalEntry>();

        // One new PalEntry per table entry keeps the list's elements distinct objects from the
        // shared static ones.
        for (PalEntry p : PALETTE)
            ret.add(new PalEntry(p));

        return ret;
    }

    @Override
    protected PalEntry createEntry(int row, int color)
    {
        String name;

        // Rows inside the table reuse its name whatever the color; rows outside, including
        // negative ones, get a generated name, e.g. row 70 becomes Color 70 and row -1 becomes
        // Color -1.
        if (row >= 0 && row < PALETTE.length) {
            name = PALETTE[row].name;
        } else {
            name = "Color " + row;
        }

        return new PalEntry(name, color);
    }
}
