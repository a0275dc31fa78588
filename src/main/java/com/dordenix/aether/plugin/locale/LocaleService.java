package com.dordenix.aether.plugin.locale;

import com.dordenix.aether.core.AetherServicePlugin;

/**
 * Reports the device's locale.
 */
public interface LocaleService extends AetherServicePlugin {
    /**
     * @return - The current locale as "language-COUNTRY", for example "en-US".
     */
    String getCurrentLocale();
}
