/*
 * Maps a condition code to a weather drawable and decodes it at the resource's size. Twenty codes
 * have their own icon, and every other value falls through to the refresh icon, so a missing or
 * unknown condition still draws something.
 */
package com.peltera.watchface.diamondroyale.watchface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.peltera.watchface.diamondroyale.R;

/**
 * The icon for a code that ConvertCondition returns. -1 (no weather yet), 3200 and any other
 * code give the refresh icon.
 */
public class WeatherIcons {

  public static Bitmap getWeatherIcon(int code, Context context) {
    // The resource is decoded on every call and nothing is cached, so callers that draw often
    // should keep the bitmap.
    return BitmapFactory.decodeResource(context.getResources(), getIconId(code));
  }

  private static int getIconId(int code) {
    // Codes in the gaps, such as 3 or 33, take the default just as -1 and 3200 do.
    switch (code) {
      case 2: return R.drawable.weather_tornado;
      case 4: return R.drawable.weather_thunderstorm;
      case 5: return R.drawable.weather_rain_and_snow;
      case 8: return R.drawable.weather_sleet;
      case 9: return R.drawable.weather_drizzle;
      case 10: return R.drawable.weather_freezing_rain;
      case 11: return R.drawable.weather_light_rain;
      case 12: return R.drawable.weather_heavy_rain;
      case 14: return R.drawable.weather_light_snow;
      case 15: return R.drawable.weather_mist;
      case 16: return R.drawable.weather_heavy_snow;
      case 17: return R.drawable.weather_hail;
      case 20: return R.drawable.weather_light_windy;
      case 24: return R.drawable.weather_windy;
      case 25: return R.drawable.weather_cold;
      case 32: return R.drawable.weather_fair_night;
      case 36: return R.drawable.weather_hot;
      case 37: return R.drawable.weather_stormy;
      case 41: return R.drawable.weather_snow_storm;
      case 44: return R.drawable.weather_clouds;
      default: return R.drawable.weather_refresh;
    }
  }
}
