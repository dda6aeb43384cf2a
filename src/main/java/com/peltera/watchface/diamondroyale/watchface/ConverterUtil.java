package com.peltera.watchface.diamondroyale.watchface;

public class ConverterUtil {

  /**
   * Rounded degrees Celsius, e.g. 57 °F gives 14.
   */
  public static int convertFahrenheitToCelsius(int fahrenheit) {
    return Math.round((fahrenheit - 32) * 5 / 9f);
  }
}
