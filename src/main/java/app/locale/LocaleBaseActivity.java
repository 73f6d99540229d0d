/*
 * Forces German ("de") as the locale of every activity extending it: the constructor sets an
 * override configuration, and attachBaseContext passes the incoming base context through
 * LocaleWrapper.wrapContext before the superclass gets it.
 */
package app.locale;

import android.content.Context;
import android.content.res.Configuration;
import android.view.ContextThemeWrapper;

import java.util.Locale;

public abstract class LocaleBaseActivity extends androidx.appcompat.app.AppCompatActivity {

    public LocaleBaseActivity() {
        // Configure locale to DE
        applyGermanLocale(this);
    }

    private void applyGermanLocale(ContextThemeWrapper contextThemeWrapper) {
        Configuration override = new Configuration();
        override.locale = new Locale("de");

        // Runs from the constructor, so the override is applied before attachBaseContext and
        // before any resource lookup.
        contextThemeWrapper.applyOverrideConfiguration(override);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        Context context = LocaleWrapper.wrapContext(newBase);
        super.attachBaseContext(context);
    }
}
