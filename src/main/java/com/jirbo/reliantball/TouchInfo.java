/*
 * Holds one touch: whether it is active and its position.
 */
package com.jirbo.reliantball;

class TouchInfo
{
  boolean active = false;
  double x, y;
}
