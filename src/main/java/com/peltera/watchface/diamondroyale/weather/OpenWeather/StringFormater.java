/*
 * Title-cases text whose words are separated by single spaces.
 */
package com.peltera.watchface.diamondroyale.weather.OpenWeather;

/**
 * Util class for formatting strings.
 */

public class StringFormater {
    /**
     * Uppercases each word's first character and lowercases the rest, so "heavy RAIN" becomes
     * "Heavy Rain". An empty first word, from "" or a leading space, gives "", and an empty later
     * word from two adjacent spaces makes charAt(0) throw.
     */
    public static String capitalize(String string) {
        String[] words = string.split(" ");
        StringBuilder builder = new StringBuilder();
        if (words[0].length() > 0) {
            builder.append(Character.toUpperCase(words[0].charAt(0)));
            builder.append(words[0].subSequence(1, words[0].length()).toString().toLowerCase());
            for (int i=1; i<words.length; i++) {
                builder.append(" ");
                builder.append(Character.toUpperCase(words[i].charAt(0)));
                builder.append(words[i].subSequence(1, words[i].length()).toString().toLowerCase());
            }
        }
        return builder.toString();
    }
}
