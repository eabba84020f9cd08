// Stand-in for merged Flutter/Dagger holders (not served here): LocalizationPlugin, ScribePlugin, a Context provider.
package app.discovery;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public final class NsdDiscovery {
    public Object value;

    /** LocalizationPlugin: the app's string resource named key, in the given locale when one is given. */
    public String getStringResource(String key, String locale) {
        Context context = (Context) value;
        if (locale != null) {
            Configuration config = new Configuration(context.getResources().getConfiguration());
            config.setLocale(Locale.forLanguageTag(locale.replace('_', '-')));
            context = context.createConfigurationContext(config);
        }
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        return id != 0 ? context.getResources().getString(id) : null;
    }
}
