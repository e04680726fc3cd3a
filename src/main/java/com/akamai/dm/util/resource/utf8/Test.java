/*
 * Reads a fixed local properties file through UTF8Properties and prints the value under SECONDS, a
 * hand check of that loader.
 */
package com.akamai.dm.util.resource.utf8;

import java.io.FileInputStream;

public class Test
{
   static public void main( String[] args )
   {
      UTF8Properties prop = new UTF8Properties();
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
            // The null check covers an open that threw, leaving fis unset.
            if( fis != null ) fis.close();
         }
         catch(Exception ee)
         {
         }
      }
   }
}
