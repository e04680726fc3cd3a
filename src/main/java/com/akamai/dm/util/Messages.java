/*
 * Looks up localized strings from a bundle built for one language, using "en" when null is given.
 * A missing key such as "title" comes back as "!title!". The language also goes into a static
 * field shared by every instance.
 */
package com.akamai.dm.util;

import com.akamai.dm.util.resource.ResourceBundleFactory;
import com.akamai.dm.util.resource.multilang.MultilangPropertyResourceBundle;

import java.util.MissingResourceException;

public class Messages {

    private static String m_language;
	private MultilangPropertyResourceBundle RESOURCE_BUNDLE;
	

	Messages(String language)
	{
		if (language == null) language = "en";

		m_language = language;
              RESOURCE_BUNDLE = ResourceBundleFactory.createBundle(m_language);
	}

	public String getString(String key)
	{
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
