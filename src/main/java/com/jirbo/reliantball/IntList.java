/*
 * Array-backed int stack that grows on demand.
 */
package com.jirbo.reliantball;

// IntList --------------------------------------------------------------------
// A growable list of ints; ResourceBank keeps its freed ids in one.
class IntList
{
  int data[];
  int size;

  public IntList (int capacity)
  {
    data = new int[capacity];
  }

  public void add (int value)
  {
    if (size == data.length)
    {
      // Doubling plus one means a list created with capacity 0 grows to 1, then 3, then 7.
      int grown[] = new int[size * 2 + 1];
      System.arraycopy (data, 0, grown, 0, size);
      data = grown;
    }
    data[size++] = value;
  }

  public int remove_last()
  {
    // The list must not be empty.
    return data[--size];
  }
}
