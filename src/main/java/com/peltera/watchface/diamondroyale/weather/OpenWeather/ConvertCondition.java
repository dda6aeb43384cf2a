/*
 * Maps an integer weather condition code to a result code by testing it against fixed inclusive
 * ranges and single values in one static method, returning 3200 for any code that matches none of
 * them.
 */
package com.peltera.watchface.diamondroyale.weather.OpenWeather;

/**
 * Mapping Table:
 * OpenWeather.Condition | Result
 * ----------------------|-----------------------------------------
 * 200 - 232             | THUNDERSTORM (4)
 * 300 - 321             | DRIZZLE (9)
 * 500 - 501             | LIGHT_RAIN (11)
 * 502 - 504             | HEAVY_RAIN (12)
 * 511                   | FREEZING_RAIN (10)
 * 520 - 521             | LIGHT_RAIN_SHOWER (11)
 * 522 - 531             | HEAVY_RAIN_SHOWER (12)
 * 600                   | LIGHT_SNOW (14)
 * 601                   | HEAVY_SNOW (16)
 * 602                   | SNOW_STORM (41)
 * 611 - 612             | SLEET (8)
 * 615 - 620             | RAIN_AND_SNOW (5)
 * 621 - 622             | FREEZING_RAIN (10)
 * 701 - 771             | MIST (15)
 * 781                   | TORNADO (2)
 * 800                   | FAIR_NIGHT (32)
 * 801 - 804             | CLOUDS (44)
 * 900 - 902             | TORNADO (2)
 * 903                   | COLD (25)
 * 904                   | HOT (36)
 * 905                   | WINDY (24)
 * 906                   | HAIL (17)
 * 951                   | CALM (44)
 * 952 - 955             | LIGHT_WINDY (20)
 * 956                   | WINDY (24)
 * 957 - 959             | HIGH_WINDS (24)
 * 960                   | STORMY (37)
 * 961 - 962             | TORNADO (2)
 * unknown               | REFRESH (3200)
 */
public class ConvertCondition {

    /**
     * Branches are tested from the lowest range to the highest, and the first match returns;
     * because no two ranges overlap, their order does not change any result. Codes in the gaps,
     * such as 505 to 510, 603 to 610, 623 to 700, 805 to 899 or 907 to 950, and zero or negative
     * input, all reach the final else.
     */
    public static int ConvertConditionResult(int actualCondition) {

        // The constants are rebuilt on each call, and several share a value: LIGHT_RAIN and
        // LIGHT_RAIN_SHOWER are both 11, HEAVY_RAIN and HEAVY_RAIN_SHOWER both 12, and WINDY and
        // HIGH_WINDS both 24, so those conditions cannot be told apart from the result.
        int THUNDERSTORM = 4;
        int DRIZZLE = 9;
        int LIGHT_RAIN = 11;
        int HEAVY_RAIN = 12;
        int FREEZING_RAIN = 10;
        int LIGHT_RAIN_SHOWER = 11;
        int HEAVY_RAIN_SHOWER = 12;
        int LIGHT_SNOW = 14;
        int HEAVY_SNOW = 16;
        int SNOW_STORM = 41;
        int SLEET = 8;
        int RAIN_AND_SNOW = 5;
        int MIST = 15;
        int TORNADO = 2;
        int FAIR_NIGHT = 32;
        int CLOUDS = 44;
        int COLD = 25;
        int HOT = 36;
        int WINDY = 24;
        int HAIL = 17;
        int LIGHT_WINDY = 20;
        int HIGH_WINDS = 24;
        int STORMY = 37;
        int REFRESH = 3200;             //Refresh

        if (actualCondition >= 200 && actualCondition <= 232) {
            return THUNDERSTORM;
        } else if (actualCondition >= 300 && actualCondition <= 321) {
            return DRIZZLE;
        } else if (actualCondition >= 500 && actualCondition <= 501) {
            return LIGHT_RAIN;
        } else if (actualCondition >= 502 && actualCondition <= 504) {
            return HEAVY_RAIN;
        } else if (actualCondition == 511) {
            return FREEZING_RAIN;
        } else if (actualCondition >= 520 && actualCondition <= 521) {
            return LIGHT_RAIN_SHOWER;
        } else if (actualCondition >= 522 && actualCondition <= 531) {
            return HEAVY_RAIN_SHOWER;
        } else if (actualCondition == 600) {
            return LIGHT_SNOW;
        } else if (actualCondition == 601) {
            return HEAVY_SNOW;
        } else if (actualCondition == 602) {
            return SNOW_STORM;
        } else if (actualCondition >= 611 && actualCondition <= 612) {
            return SLEET;
        } else if (actualCondition >= 615 && actualCondition <= 620) {
            return RAIN_AND_SNOW;
        } else if (actualCondition >= 621 && actualCondition <= 622) {
            return FREEZING_RAIN;
        } else if (actualCondition >= 701 && actualCondition <= 771) {
            return MIST;
        } else if (actualCondition == 781) {
            return TORNADO;
        } else if (actualCondition == 800) {
            return FAIR_NIGHT;
        } else if (actualCondition >= 801 && actualCondition <= 804) {
            return CLOUDS;
        } else if (actualCondition >= 900 && actualCondition <= 902) {
            return TORNADO;
        } else if (actualCondition == 903) {
            return COLD;
        } else if (actualCondition == 904) {
            return HOT;
        } else if (actualCondition == 905) {
            return WINDY;
        } else if (actualCondition == 906) {
            return HAIL;
        } else if (actualCondition == 951) {
            return CLOUDS;
        } else if (actualCondition >= 952 && actualCondition <= 955) {
            return LIGHT_WINDY;
        } else if (actualCondition == 956) {
            return WINDY;
        } else if (actualCondition >= 957 && actualCondition <= 959) {
            return HIGH_WINDS;
        } else if (actualCondition == 960) {
            return STORMY;
        } else if (actualCondition == 961 || actualCondition == 962) {
            return TORNADO;
        } else {
            return REFRESH;
        }
    }
}
