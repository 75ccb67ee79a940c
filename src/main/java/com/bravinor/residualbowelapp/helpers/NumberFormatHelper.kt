package com.bravinor.residualbowelapp.helpers

import java.util.Locale

/*
    NumberFormatHelper
    Used to convert from Localized String to decimal Strings (Internal format) and back
 */
object NumberFormatHelper {

    /*
        The decimal point is a symbol used to separate the integer part of a number written in decimal form from its fractional part,
        this application is only use . as a decimal point
     */
    private val decimalPoint = '.'

    class SupportedLocaleSymbols(val decimalSep: Char, val groupingSep: Char)

    //keys are language tags as returned by Locale.toLanguageTag()
    private val supportedLocales = mapOf<String, SupportedLocaleSymbols>(
        "fr-CA" to SupportedLocaleSymbols(',',' '),
        "en-CA" to SupportedLocaleSymbols('.',' ')
    )
    //default, use en-CA languaje tag definition
    private val fallbackLocaleSymbols = SupportedLocaleSymbols('.',' ')

    /**
     * Uses Locale.getDefault() to pick the decimal separator for the localized string.
     */
    fun formatDecimalPointStringToLocalizedDecimalString(decimalString: String): String {

        val defaultLocale = Locale.getDefault()

        var current = defaultLocale.toLanguageTag()

        //the defaut is en-ca
        val localeSupported = supportedLocales.getOrDefault(current, fallbackLocaleSymbols)
        /**
         * Only the decimal character is swapped and grouping characters are left as they are. For
         * example, under fr-CA "12.5" becomes "12,5". The lookup needs the exact tag, so "fr-FR"
         * falls back to '.'.
         */
        if (localeSupported.decimalSep != decimalPoint) {
            return decimalString.replace(decimalPoint, localeSupported.decimalSep)
        }
        return decimalString
    }
    fun formatLocalizedDecimalStringToDecimalPointString(localizedDecimalString: String): String {

        val defaultLocale = Locale.getDefault()


        var current = defaultLocale.toLanguageTag()

        //the defaut is en-ca
        val localeSupported = supportedLocales.getOrDefault(current, fallbackLocaleSymbols)


        if (localeSupported.decimalSep != decimalPoint) {
            // This is the reverse of the swap above. Under fr-CA "12,5" becomes "12.5"; under
            // en-CA or any unlisted tag the text is returned unchanged.
            return localizedDecimalString.replace(localeSupported.decimalSep, decimalPoint)
        }
        return localizedDecimalString
    }

    fun formatFloatToLocalizedString(floatNumber: Float) : String{

        // "%.1f" rounds to one decimal, for example 2.46f gives "2.5". With no Locale argument the
        // separator comes from the default format locale, not from supportedLocales.
        val df = String.format("%.1f", floatNumber)
        return df
    }
}
