/*
 * Reads properties as UTF-8 by replacing the parent's encoding in the constructor.
 */
package com.akamai.dm.util.resource.utf8;

import com.akamai.dm.util.resource.multilang.MultilangProperties;

/**
 * Properties read as UTF-8.
 */
public class UTF8Properties extends MultilangProperties
{
   public UTF8Properties()
   {
      setEncoding("UTF-8");
   }
}
