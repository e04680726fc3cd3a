package com.akamai.dm.util.resource.multilang;

import com.akamai.dm.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Allows for the reading of native encoded property files
 */
public class MultilangPropertyResourceBundle
{
  /**
   * Passed to each MultilangProperties before it loads a file.
   */
  private String m_encoding = "Unicode";
  
  /**
   * Assigned only in loadPropertyResourceBundle; lookups and getKeys read it directly.
   */
  private Map lookup;

  /**
   * Searches the classpath for the full locale, then the language alone, then English. For
   * "a.b.messages" and fr_CA it tries /a/b/messages_fr_CA, /a/b/messages_fr and /a/b/messages_en,
   * each with ".properties".
   */
  public MultilangPropertyResourceBundle(String baseName, Locale locale)
  {
    if (baseName == null) throw new NullPointerException();

    Log.info(this, "Loading resource bundle...");

    // modify base name to resource bundle file naming convension
    baseName = baseName.replace('.','/');
    // A leading slash makes getResourceAsStream resolve from the classpath root, not from this
    // class's package.
    baseName = "/" + baseName;

    String propertyFileName = baseName;
    String propertyExtension = locale.toString();

    // toString() is empty when language and country are both empty, even if a variant is set. The
    // variant then follows three underscores, e.g. variant "X" gives messages___X.
    if (propertyExtension.length() > 0)
    {
       propertyFileName = propertyFileName + "_"
                                          + propertyExtension;
    }
    else if (locale.getVariant().length() > 0)
    {
      propertyFileName = propertyFileName + "___"
                                          + locale.getVariant();
    }

    /* Now append the file extension. */
    propertyFileName = propertyFileName + ".properties";


    // First try the property file for the full supplied locale.
    InputStream inputStream = null;
    try
    {
      inputStream = this.getClass().getResourceAsStream(propertyFileName);

      // The second guess
      if (inputStream == null)
      {
                       Log.info(this,
                                "Failed loading properties file: "
                                + propertyFileName
                                + "; trying an alternate file");

// Use only the language of the supplied locale for the second guess.

 propertyFileName = baseName + "_"
                                               + locale.getLanguage()
                                               + ".properties";
 inputStream = this.getClass().getResourceAsStream(propertyFileName);
      }


      // The third guess falls back to the English property file.
      if (inputStream == null)
      {
                       Log.info(this, "Failed loading properties file: "
                                     + propertyFileName
                                     + "; trying an alternate file");

        propertyFileName = baseName + "_en.properties";
        inputStream = this.getClass().getResourceAsStream(propertyFileName);
      }

            Log.info(this, "Loading properties file name: "
                            + propertyFileName);
      // propertyFileName names the last file tried, found or not.
      loadPropertyResourceBundle(inputStream);
    }
    catch (Exception e)
    {
      // Failures inside the try are logged and not rethrown to the caller.
      Log.info(this, "Could not load properties: "
                     + e.toString());
    }
    finally
    {
      try
      {
        // Closes whichever guess opened a stream.
        if (inputStream != null)inputStream.close();
      }
      catch (Exception e)
      {
        Log.info(this, "Could not close input stream: "
                          + e.toString());
      }
    }
  }

  protected void loadPropertyResourceBundle(InputStream stream) throws IOException
  {
    MultilangProperties properties = new MultilangProperties();
    properties.setEncoding(m_encoding);
    
    properties.load(stream);
    // Copies the loaded entries into a plain HashMap that all later lookups use.
    lookup = new HashMap(properties);
  }

  protected Object handleGetObject(String key)
  {
    // HashMap would accept a null key, so null is rejected explicitly.
    if (key == null) throw new NullPointerException();
    return lookup.get(key);
  }


  /** Returns the keys of this resource bundle.
  *
  * synchronized
  * @return an enumeration of keys.
  */
  public synchronized Enumeration getKeys()
  {
    return new MultilangResourceBundleEnumeration(lookup.keySet(), null);
  }

  /**
  * Obtains a String for the specified key.
  * synchronized
  * @param key the key whose value is to be retrieved.
  * @return the String value.
  */
  public synchronized String getString(String key)
  {
    // An unknown key returns null, not a MissingResourceException as java.util.ResourceBundle
    // would.
    return (String) handleGetObject(key);
  }

}
