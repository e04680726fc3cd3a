package com.akamai.dm.util.resource.utf8;

import com.akamai.dm.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The search order is the full locale, then the language alone, then the base file with no locale
 * suffix (not an English file).
 */
public class UTF8PropertyResourceBundle
{
  private Map lookup;

  public UTF8PropertyResourceBundle(String baseName, Locale locale)
  {
    if (baseName == null) throw new NullPointerException();

    Log.info(this, "Loading resource bundle...");

    // modify base name to resource bundle file naming convension
    baseName = baseName.replaceAll("\\.","/");
    
    // A leading slash resolves the name from the classpath root, not this package.
    baseName = "/" + baseName;

    String propertyFileName = baseName;
    String propertyExtension = locale.toString();

    // An empty toString() with a variant set gives messages___X for variant "X".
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
// Use only the language of the supplied locale for the second guess.

 propertyFileName = baseName + "_"
                                               + locale.getLanguage()
                                               + ".properties";
 inputStream = this.getClass().getResourceAsStream(propertyFileName);
 // The last guess is the unsuffixed file, e.g. /a/b/messages.properties.
 if (inputStream == null)
      {
// Move to a last guess at getting a property file.
        propertyFileName = baseName + ".properties";
        inputStream = this.getClass().getResourceAsStream(propertyFileName);
      }
      }

            Log.info(this, "Loading properties file name: "
                            + propertyFileName);
      loadPropertyResourceBundle(inputStream);
    }
    catch (Exception e)
    {
      // Errors are logged only and never propagate out of the constructor.
      Log.info(this, "Could not load properties: "
                     + e.toString());
    }
    finally
    {
      try
      {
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
    UTF8Properties properties = new UTF8Properties();
    properties.load(stream);
    // The entries are copied into a HashMap used for all later lookups.
    lookup = new HashMap(properties);
  }

  protected Object handleGetObject(String key)
  {
    // Explicit, since HashMap itself would accept a null key.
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
    return new UTF8ResourceBundleEnumeration(lookup.keySet(), null);
  }

  /**
  * Obtains a String for the specified key.
  * synchronized
  * @param key the key whose value is to be retrieved.
  * @return the String value.
  */
  public synchronized String getString(String key)
  {
    // An unknown key yields null rather than an exception.
    return (String) handleGetObject(key);
  }

}
