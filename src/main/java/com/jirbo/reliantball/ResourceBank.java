package com.jirbo.reliantball;

import java.util.ArrayList;

// ResourceBank ---------------------------------------------------------------
// Allows allocation of small unique ids. Supports 'releasing' of unused ids.

class ResourceBank <ResType>
{
  IntList available = new IntList (10);
  ArrayList<ResType> list = new ArrayList<ResType>();

  public ResourceBank()
  {
    // index 0 is reserved to mean 'no resource'
    list.add (null);
  }

  // Returns the resource with the given id.
  public ResType get (int id)
  {
    // Id 0, negative ids and ids past the end all give null rather than throwing.
    return (id > 0 && id < list.size()) ? list.get (id) : null;
  }

  public void set (int id, ResType resource)
  {
    // id must already be allocated; this does not grow the list or touch the free list.
    list.set (id, resource);
  }

  // Adds a new resource and returns its allocated id.
  public int add (ResType resource)
  {
    int id;

    // Freed ids are reused last in, first out; release 3 then 5, and the next add returns 5.
    if (available.size > 0)
    {
      id = available.remove_last();
      list.set (id, resource);
    }
    else
    {
      id = list.size();
      list.add (resource);
    }

    return id;
  }

  // Returns the resource with the given id and releases the id.
  public ResType release (int id)
  {
    ResType resource = get (id);
    // Releasing an empty slot does nothing, so an id never enters available twice; a slot added
    // with null can't be released.
    if (resource != null)
    {
      available.add (id);
      list.set (id, null);
    }
    return resource;
  }
}
