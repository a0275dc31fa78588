/*
 * Builds a language-country tag from the default locale, using US when the locale has no country;
 * the activity listener, request queue and plugin registration hooks do nothing.
 */
package com.dordenix.aether.plugin.locale;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.dordenix.aether.core.AetherPlugin;
import com.dordenix.aether.core.AetherPluginType;

import java.util.Locale;

/**
 * Plugin implementation that reports the device's current locale as "language-COUNTRY"
 */
@AetherPlugin(id = "locale", type = AetherPluginType.Service)
public class LocaleServiceImpl implements LocaleService {
    @Override
    public String getCurrentLocale() {
        String country = Locale.getDefault().getCountry();
        String lang = Locale.getDefault().getLanguage();
        // An empty country, such as a default locale with only the language en, gives "en-US"
        // rather than "en-".
        if(country.length() == 0)
        {
            country = "US";
        }
        return lang + "-" + country;
    }

    //region AetherServicePlugin implementation

    @Override
    public Application.ActivityLifecycleCallbacks getActivityListener() {
        return null;
    }

    @Override
    public void setRequestQueue(RequestQueue queue) {

    }

    @Override
    public void registerPlugin(String pluginID, Class<?> clz, Object plugin) {

    }

    //endregion
}
