/*
 * Static helpers: a check of BuildConfig.BRAND against "01" and a language query-parameter suffix
 * taken from the device locale.
 */
package com.calnovel.cliniquevip;

import android.content.res.Resources;

public class Utils {



    public static boolean isEstee (){
        return BuildConfig.BRAND.equals("01");
    }




    public static String getLanguageString(){
        StringBuilder language = new StringBuilder();
        language.append("&language=");
        // Uses the system locale, not the app's; any language other than Spanish, such as "fr",
        // gives "&language=en".
        if (Resources.getSystem().getConfiguration().locale.getLanguage().equals("es")){
            language.append("es");
        }else{
            language.append("en");
        }
        return language.toString();
    }
}
