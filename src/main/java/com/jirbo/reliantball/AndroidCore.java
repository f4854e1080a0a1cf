/*
 * Base activity that keeps a static handle to the most recently created instance and inflates
 * R.layout.main into an AbsoluteLayout as its content. It appends name, number and text events to
 * a list that is guarded by the list's own lock.
 */
package com.jirbo.reliantball;

import android.app.Activity;
import android.os.Bundle;
import android.widget.AbsoluteLayout;

import java.util.ArrayList;

// AndroidCore ----------------------------------------------------------------
// The game's base activity: loads the native game, shows its layout and queues
// the custom events that the native game reads, in the order they arrive.
public class AndroidCore extends Activity
{
  static AndroidCore instance;
  AbsoluteLayout layout;
  ArrayList<CustomEvent> pending_custom_events = new ArrayList<CustomEvent>();

  static
  {
    // Runs once, when the class is first initialized and before any onCreate; if the library can't
    // be loaded, the class itself fails to load.
    System.loadLibrary ("reliantball");
  }

  static class CustomEvent
  {
    String name;
    double value;
    String text;
  }

  public void onCreate (Bundle state)
  {
    super.onCreate (state);
    instance = this;
    layout = (AbsoluteLayout) getLayoutInflater().inflate (R.layout.main, null);
    setContentView (layout);
  }

  public void trace (String message)
  {
    System.out.println (message);
  }

  public void addPendingCustomEvent (String name)
  {
    // Events given only a name get value 0.0 and null text.
    addPendingCustomEvent (name, 0.0, null);
  }

  public void addPendingCustomEvent (String name, double value, String text)
  {
    CustomEvent event = new CustomEvent();
    event.name = name;
    event.value = value;
    event.text = text;
    // Code that reads or drains the list must lock the same object.
    synchronized (pending_custom_events)
    {
      pending_custom_events.add (event);
    }
  }
}
