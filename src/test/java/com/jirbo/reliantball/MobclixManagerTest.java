/*
 * Robolectric tests for the game's banner manager: showing, placing, clicking and hiding a banner,
 * and how preparing rejects ad kinds it can't make, checked through what it prints.
 */
package com.jirbo.reliantball;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.AbsoluteLayout;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MobclixManagerTest
{
  @Test
  public void showsPollsHidesAndClicksBanners()
  {
    ReliantBall game = Robolectric.buildActivity (ReliantBall.class).setup().get();
    MobclixManager banners = game.mobclix_manager;
    assertTrue (banners.jniMobclixLoaded (1));

    banners.jniMobclixShow (1, 10, 20, 1.5);
    // Shows run on the main looper, so it must be idled before the banner's parent and placement
    // can be read.
    shadowOf (Looper.getMainLooper()).idle();
    // A second show of a banner already on screen is expected to leave its first place and scale
    // unchanged, as the asserts below check.
    banners.jniMobclixShow (1, 0, 0, 1.0);
    shadowOf (Looper.getMainLooper()).idle();
    AbsoluteLayout.LayoutParams place = (AbsoluteLayout.LayoutParams) banners.banners[1].getLayoutParams();
    assertSame (game.layout, banners.banners[1].getParent());
    // 450 by 375 is 300 by 250 scaled by the first show's 1.5.
    assertEquals (450, place.width);
    assertEquals (375, place.height);
    assertEquals (10, place.x);
    assertEquals (20, place.y);

    banners.banners[1].performClick();
    // The click is expected to reach the game as a queued custom event.
    assertTrue (GameEvents.has ("Mobclix::on_select_ad"));

    banners.jniMobclixHide();
    shadowOf (Looper.getMainLooper()).idle();
    assertNull (banners.banners[1].getParent());
    assertTrue (banners.paused[1]);
  }

  @Test
  public void prepareTracesUnsupportedAndIllegalKinds()
  {
    MobclixManager banners = Robolectric.buildActivity (ReliantBall.class).setup().get().mobclix_manager;
    PrintStream out = System.out;
    ByteArrayOutputStream traced = new ByteArrayOutputStream();
    System.setOut (new PrintStream (traced, true));
    try
    {
      // Kinds 2 to 4 should each print as unsupported and leave no banner; 5 and -1 each print the
      // illegal-size error, hence the count of two below.
      for (int kind = 2; kind <= 5; ++kind)
        banners.jniMobclixPrepare (kind);
      banners.jniMobclixPrepare (-1);
    }
    finally
    {
      System.setOut (out);
    }
    String text = traced.toString();
    for (int kind = 2; kind <= 4; ++kind)
    {
      assertTrue (text.contains ("Unsupported Mobclix ad size constant: " + kind));
      assertNull (banners.banners[kind]);
    }
    assertEquals (2, text.split ("ERROR: Illegal Mobclix size constant!", -1).length - 1);
  }
}
