/*
 * Merges a child key set with a parent enumeration, skipping parent keys the set already holds.
 * hasMoreElements fetches one element ahead into next, and nextElement hands it over and clears
 * it. So nextElement can be called without hasMoreElements.
 */
package com.akamai.dm.util.resource.multilang;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Enumerates the keys of a set, then those of the parent enumeration that the set does not hold.
 */
public class MultilangResourceBundleEnumeration implements Enumeration
{
   private Set set;
   private Iterator iterator;
   private Enumeration parent;
   private Object next = null;

   public MultilangResourceBundleEnumeration(Set set, Enumeration parent)
   {
      this.set = set;
      this.iterator = set.iterator();
      this.parent = parent;
   }

   public boolean hasMoreElements()
   {
      // The look-ahead is taken only while next is empty, so repeated hasMoreElements calls do not
      // skip elements.
      if (next == null)
      {
         if (iterator.hasNext())
            next = iterator.next();
         else if (parent != null)
            while (next == null && parent.hasMoreElements())
            {
               next = parent.nextElement();
               // A parent key also in the set was already returned from the set, so it is dropped
               // and the loop reads on.
               if (set.contains(next))
                  next = null;
            }
      }
      return next != null;
   }

   public Object nextElement()
   {
      if (!hasMoreElements())
         throw new NoSuchElementException();
      Object result = next;
      next = null;
      return result;
   }
}
