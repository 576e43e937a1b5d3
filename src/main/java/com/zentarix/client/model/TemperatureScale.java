/*
 * Converts temperatures between Celsius and Fahrenheit and formats them for display with a scale
 * letter. A locale defaults to Fahrenheit when its lowercased country code is in a fixed list of
 * six codes, filled once by the static initializer. The string helpers pass the number and "F" or
 * "C" into a template string resource, and the Context overload takes the scale from AppSettings.
 */
package com.zentarix.client.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import ru.obratec.camera.R;

public class TemperatureScale {

    private static ArrayList<String> fahrenheitCountryCodes;

    static
    {
        String[] fcc = new String[] {"us", "bs", "bz", "ky", "pw", "as"};
        fahrenheitCountryCodes = new ArrayList<String>(Arrays.asList(fcc));
    }

    @SuppressLint("DefaultLocale")
    public static boolean isFahrenheitLocale(Locale locale) {
        // Lowercasing matches the lowercase entries in the list, so "US" and "us" are treated
        // alike.
        return fahrenheitCountryCodes.contains(locale.getCountry().toLowerCase());
    }

    public static boolean isDefaultFahrenheit() {
        return isFahrenheitLocale(Locale.getDefault());
    }

    public static float celsiusToFahrenheitF(float celsius) {
        // For example, 20 C gives 20 * 1.8 + 32 = 68 F.
        return celsius * 1.8f + 32;
    }

    public static float fahrenheitToCelsiusF(float fahrenheit) {
        return (fahrenheit - 32) / 1.8f;
    }

    public static int fahrenheitToCelsius(float fahrenheit) {
        // Rounds to the nearest whole degree: 100 F gives (100 - 32) / 1.8 = 37.78, which is
        // returned as 38.
        return Math.round(fahrenheitToCelsiusF(fahrenheit));
    }

    public static int celsiusToFahrenheit(int celsius) {
        return Math.round(celsiusToFahrenheitF(celsius));
    }

    public static String getTemperatureString(Resources resources, int value, boolean isFahrenheit) {
        return String.format(resources.getString(R.string.vPlayer_txtTemperatureTemplate), value, isFahrenheit ? "F" : "C");
    }

    public static String getCelsiusTemperatureString(Resources resources, int valueInCelsius, boolean isFahrenheit) {
        return String.format(resources.getString(R.string.vPlayer_txtTemperatureTemplate),
                isFahrenheit ? celsiusToFahrenheit(valueInCelsius) : valueInCelsius,
                isFahrenheit ? "F" : "C");
    }

    public static String getCelsiusTemperatureString(Context context, int valueInCelsius) {
        return getCelsiusTemperatureString(context.getResources(), valueInCelsius, AppSettings.isTemperatureScaleFahrenheit(context));
    }
}
