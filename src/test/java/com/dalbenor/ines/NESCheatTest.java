/*
 * Checks how NESCheat parses single code lines: lines in the three accepted formats are trimmed,
 * uppercased and enabled. Lines that fail keep their exact text through toString and are disabled.
 */
package com.dalbenor.ines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NESCheatTest
{
  @Test
  public void theThreeCodeFormatsAreAcceptedAndUpperCased()
  {
    // Eight hex digits, six letters and eight letters, each with whitespace around them.
    String[][] codes = { {" 0112ab34 ","0112AB34"}, {"sxiopo","SXIOPO"}, {"aeeuzpge\t","AEEUZPGE"} };
    for(String[] code: codes)
    {
      NESCheat cheat = new NESCheat(code[0]);
      assertTrue(code[0],cheat.isEnabled());
      assertEquals(code[1],cheat.toString());
    }
  }

  @Test
  public void aBadLineIsKeptButDisabled()
  {
    for(String line: new String[] { "0212AB34", "SXIOP", "SXIOPB", "not a code" })
    {
      NESCheat cheat = new NESCheat(line);
      assertFalse(line,cheat.isEnabled());
      assertEquals(line,cheat.toString());
    }
  }
}
