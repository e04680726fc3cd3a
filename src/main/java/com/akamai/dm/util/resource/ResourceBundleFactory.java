package com.akamai.dm.util.resource;

import com.akamai.dm.util.resource.multilang.MultilangPropertyResourceBundle;

import java.util.Locale;
import java.util.ResourceBundle;

public class ResourceBundleFactory
{
	/**
	 * Dotted base name; getBundle resolves it with the standard locale fallback, while
	 * MultilangPropertyResourceBundle turns the dots into a path itself.
	 */
	private static final String BUNDLE_NAME = "com.akamai.dm.util.resource.messages"; //$NON-NLS-1$

        /**
	 * Returns the resource bundle for the default locale.
	 *
         * @return a @see java.util.ResourceBundle instance
	 */
	public static ResourceBundle create() {
          // get default locale
          Locale locale = Locale.getDefault();
          return create(locale);
	}

        /**
	 * Returns the resource bundle for the supplied locale.
	 *
 	 * @param locale the locale for the desired resource bundle
         * @return a @see java.util.ResourceBundle instance
	 */
	public static ResourceBundle create(Locale locale) {
           ResourceBundle resourceBundle = null;

          // return the resource bundle for the supplied locale
          resourceBundle = ResourceBundle.getBundle(BUNDLE_NAME,locale);
          return resourceBundle;

	}

        /**
	 * Returns the resource bundle for the supplied language, or for the
	 * default locale if no language (or "locale") is given.
	 *
	 * @param language the language code, or "locale" for the default locale
         * @return a @see com.akamai.dm.util.resource.multilang.MultilangPropertyResourceBundle instance
	 */
	public static MultilangPropertyResourceBundle createBundle(String language) 
        {
          Locale locale;

        // use the supplied language if set, otherwise the default locale
        if ((language != null) && !(language.equals("locale")))
        {
          // Only the language is set, so "fr" leads to
          // /com/akamai/dm/util/resource/messages_fr.properties.
          locale = new Locale(language,"");
        }
        else
        {
          locale = Locale.getDefault();
        }
      
        // return the resource for the supplied locale
        return createBundle(locale);
	}

        /**
	 * Returns the resource bundle for the supplied locale.
	 *
 	 * @param locale the locale for the desired resource bundle
         * @return a @see com.akamai.dm.util.resource.multilang.MultilangPropertyResourceBundle instance
	 */
	public static MultilangPropertyResourceBundle createBundle(Locale locale) {
          MultilangPropertyResourceBundle resourceBundle = null;

          // return the resource bundle for the supplied locale
          resourceBundle = new MultilangPropertyResourceBundle(BUNDLE_NAME,locale);
          return resourceBundle;

	}
}
