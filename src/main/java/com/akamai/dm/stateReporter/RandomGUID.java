package com.akamai.dm.stateReporter;

import java.util.UUID;

/**
 * A random identifier of hexadecimal digits and dashes, safe to carry in a cookie value.
 */
public class RandomGUID
{
   private final String guid = UUID.randomUUID().toString().toUpperCase();

   public String toString()
   {
      return guid;
   }
}
