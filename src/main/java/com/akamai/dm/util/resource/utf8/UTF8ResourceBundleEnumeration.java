package com.akamai.dm.util.resource.utf8;

import com.akamai.dm.util.resource.multilang.MultilangResourceBundleEnumeration;

import java.util.Enumeration;
import java.util.Set;

/**
 * Enumerates the keys of a set, then those of the parent enumeration that the set does not hold.
 */
public class UTF8ResourceBundleEnumeration extends MultilangResourceBundleEnumeration
{
   public UTF8ResourceBundleEnumeration(Set set, Enumeration parent)
   {
      super(set, parent);
   }
}
