/*
 * Reports whether the running game has queued a custom event of a given name, reading the queue
 * under its own lock.
 */
package com.jirbo.reliantball;

/** The custom events that the game has queued for its native side. */
public class GameEvents
{
  public static boolean has (String name)
  {
    synchronized (AndroidCore.instance.pending_custom_events)
    {
      return AndroidCore.instance.pending_custom_events.stream().anyMatch (event -> event.name.equals (name));
    }
  }
}
