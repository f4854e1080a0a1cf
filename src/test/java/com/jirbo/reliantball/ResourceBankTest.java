/*
 * Plain JUnit tests of the id bank: ids start at 1 and rise, freed ids come back newest first, and
 * unknown or freed ids give null.
 */
package com.jirbo.reliantball;

import static org.junit.Assert.*;

import org.junit.Test;

public class ResourceBankTest
{
  @Test
  public void handsOutSmallIdsAndReusesFreedOnesLastInFirstOut()
  {
    ResourceBank<String> bank = new ResourceBank<String>();
    for (int i = 1; i <= 12; ++i)
      assertEquals (i, bank.add ("r" + i));
    assertEquals ("r3", bank.get (3));
    assertEquals ("r3", bank.release (3));
    assertEquals ("r5", bank.release (5));
    // 5 was freed after 3, so it is reused first; with both reused, the next new id is 13.
    assertEquals (5, bank.add ("a"));
    assertEquals (3, bank.add ("b"));
    assertEquals (13, bank.add ("c"));
    bank.set (3, "d");
    assertEquals ("d", bank.get (3));
  }

  @Test
  public void unknownIdsGiveNullAndEmptySlotsStayFree()
  {
    ResourceBank<String> bank = new ResourceBank<String>();
    bank.add ("a");
    assertNull (bank.get (0));
    assertNull (bank.get (-1));
    assertNull (bank.get (2));
    assertEquals ("a", bank.release (1));
    assertNull (bank.release (1));
    assertEquals (1, bank.add ("b"));
    assertEquals (2, bank.add ("c"));
  }
}
