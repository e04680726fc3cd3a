package com.akamai.dm.util.resource.multilang;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * Properties read in a given encoding ("Unicode" unless set: UTF-16 with a byte-order mark).
 */
public class MultilangProperties extends Properties
{
   private String encoding = "Unicode";

   public void setEncoding(String encoding)
   {
      this.encoding = encoding;
   }

   public synchronized void load(InputStream inStream) throws IOException
   {
      load(new InputStreamReader(inStream, encoding));
   }
}
