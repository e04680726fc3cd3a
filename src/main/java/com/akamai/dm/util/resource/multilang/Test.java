/*
 * Loads one properties file from a fixed local path with MultilangProperties and prints the value
 * stored under SECONDS, so the loader can be checked by hand.
 */
package com.akamai.dm.util.resource.multilang;

import java.io.FileInputStream;

public class Test
{
   static public void main( String[] args )
   {
      // Unlike MultilangPropertyResourceBundle, no setEncoding call precedes load here.
      MultilangProperties prop = new MultilangProperties();
      FileInputStream fis = null;
      
      try
      {
         fis = new FileInputStream("C:\\akamai\\dlm\\src\\Java\\com\\akamai\\dm\\util\\resource\\messages_iw.properties");
         prop.load(fis);
         
         String s = prop.getProperty("SECONDS");
         System.out.println(s);
      }
      catch(Exception e)
      {
      }
      finally
      {
         try
         {
            if( fis != null ) fis.close();
         }
         catch(Exception ee)
         {
         }
      }
   }
}
