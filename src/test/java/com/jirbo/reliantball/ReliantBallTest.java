/*
 * Starts the game activity and checks that setup registers it as the shared core, puts its layout
 * at the content root, configures AdColony and creates banners 0 and 1.
 */
package com.jirbo.reliantball;

import static org.junit.Assert.*;

import android.view.ViewGroup;

import com.jirbo.adcolony.AdColony;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReliantBallTest
{
  @Test
  public void startsTheGame()
  {
    ReliantBall game = Robolectric.buildActivity (ReliantBall.class).setup().get();
    assertSame (game, AndroidCore.instance);
    assertSame (game.layout, ((ViewGroup) game.findViewById (android.R.id.content)).getChildAt (0));
    assertTrue (AdColony.isConfigured());
    assertNotNull (game.mobclix_manager.banners[0]);
    assertNotNull (game.mobclix_manager.banners[1]);
  }
}
