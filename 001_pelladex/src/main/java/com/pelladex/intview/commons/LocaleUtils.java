package com.pelladex.intview.commons;

import java.util.Locale;

import org.eclipse.swt.widgets.Combo;

/**
 * Converts between Locale and the 'Language_Country_Variant' text form used for stored settings.
 */
public class LocaleUtils
{
    /**
     * It translates a locale to a string.
     * 
     * @param l - The locale to be translated to String
     * @return A string with the language, country and variant. The format is 'Language_Country_Variant'.
     *         A part that is not set leaves its place empty, e.g. 'Language__' when only the language is set.
     */
    public static String localeToString(Locale l)
    {
        String regExp = null;
        regExp = l.getLanguage() + "_" + l.getCountry() + "_" + l.getVariant();
        return regExp;
    }
    /**
     * Tells whether two locales are the same (null only equals null).
     */
    public static boolean compareLocales(Locale l1, Locale l2)
    {
        return l1 == null ? l2 == null : l1.equals(l2);
    }
    /**
     * It translates a string in the format 'Language_Country_Variant' to a locale.
     * 
     * @param localeText - The text to be translated to a Locale. It could be Null.
     * @return The locale, or the default locale when the text is null or has more than three parts.
     */
    public static Locale stringToLocale(String localeText)
    {
        if (localeText == null)
            return Locale.getDefault();
        // split drops trailing empty strings, so "en__" gives one part and yields Locale("en");
        // "_US" gives two parts with an empty language.
        switch (localeText.split("_").length)
        {
        case 1:
            return new Locale(localeText.split("_")[0]);
        case 2:
            return new Locale(localeText.split("_")[0], localeText.split("_")[1]);
        case 3:
            return new Locale(localeText.split("_")[0], localeText.split("_")[1], localeText
                    .split("_")[2]);
        default:
            return Locale.getDefault();
        }
    }
    
    /**
     * It put the enabled locale in a combobox
     * 
     * @param selec - It is language_Country_variant. It could be Null.
     * @param cmb - The combobox
     * @return All the available locale in the system.
     */
    public static String[] loadLocaleCombo(String selec, Combo cmb)
    {
        // 1. Variables
        String[] locales = null;
        String selLang = null;
        // 2. Get the list of Locale
        Locale[] allLocales = Locale.getAvailableLocales();
        // 3. Save the value of locale in the Array
        locales = new String[allLocales.length];
        // 4. Put the locale name in the combobox
        for (int i = 0; i < allLocales.length; i++)
        {
            cmb.add(allLocales[i].getDisplayName());
            locales[i] = LocaleUtils.localeToString(allLocales[i]);
            // Only the first match is kept; selLang stays null when selec is null or matches no
            // available locale.
            if (selec != null && selLang == null && selec.equals(locales[i]))
                selLang = allLocales[i].getDisplayName();
        }
        // 5. Select the current locale
        if (selLang != null)
        {
            cmb.setText(selLang);
        }
        else
        {
            // When the requested locale is not found the combo shows the default locale's display
            // name.
            cmb.setText(Locale.getDefault().getDisplayName());
        }
        // The array is index-aligned with the combo entries, so combo selection index i maps to
        // locales[i].
        return locales;
    }
}
