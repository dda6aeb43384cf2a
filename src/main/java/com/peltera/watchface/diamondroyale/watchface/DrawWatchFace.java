/*
 * Renders an analog watch face, with up to three small dials, into one square offscreen bitmap,
 * and shows that bitmap as an ImageView preview, a home-screen widget image set inside a
 * watch-frame picture, or a live-wallpaper layer. Setup has three steps: setupEverything builds
 * paints and reads preferences, scaleAllImages decodes and scales every drawable, and
 * setPaintTextSizes sizes the text paints. createWatch runs these steps on a background AsyncTask
 * and then starts a Handler loop, while createWatchWidget runs them on the calling thread and
 * draws a single frame. Each onDraw stacks the background, the dials, the hands and a circular
 * mask onto the shared canvas. Most display options are read from a private SharedPreferences file
 * while drawing, so a changed preference shows up on the next frame. Theme colours reach the
 * artwork as PorterDuff colour filters held in per-layer Paints.
 */
package com.peltera.watchface.diamondroyale.watchface;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.peltera.watchface.diamondroyale.R;
import com.peltera.watchface.diamondroyale.utils.DateFormatter;
import com.peltera.watchface.diamondroyale.utils.PelteraData;
import com.peltera.watchface.diamondroyale.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.PutDataRequest;

import java.io.File;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

/**
 * Every field below stays null or zero until createWatch or createWatchWidget has run setup, so a
 * draw or preference call before that fails. The GoogleApiClient callbacks only log, and
 * onConnected also clears stepsRequested.
 */
public class DrawWatchFace implements GoogleApiClient.ConnectionCallbacks,
GoogleApiClient.OnConnectionFailedListener {

  private final String TAG = "DrawWatchFace";

  /**
   * When true and not in widget mode, onDraw leaves imageView alone, and the frame reaches the
   * screen only through setLiveWallpaper(Canvas, float).
   */
  private boolean isLiveWallpaper = false;

  /**
   * Values stored under the "screenMode" preference. setupEverything reads it with FULL_COLOR_MODE
   * as the default, while the drawing code reads it with OUTLINE_MODE as the default.
   */
  private final int OUTLINE_MODE = 0;
  private final int FULL_COLOR_MODE = 1;
  private final int GRAYSCALE_MODE = 2;

  private Paint ambientColorTintPaint;
  private Paint ambientCircleCenterPaint;
  private Paint tickPaint;

  /**
   * Artwork decoded from drawables in scaleAllImages and scaled by scale. recycleAllBitmaps frees
   * it, and setup must run again before the next draw.
   */
  private Bitmap backgroundTopBitmap, whiteDiamondsLargeBitmap, blackDiamondsBitmap, whiteDiamondsSmallBitmap, whiteDiamondsSmallBottomBitmap;
  private Bitmap backgroundBitmap, background2Bitmap;
  private Bitmap hourHandBitmap, minuteHandBitmap, secondHandBitmap;
  private Bitmap hourHandColorBitmap, minuteHandColorBitmap, secondHandColorBitmap;
  private Bitmap hourHandAmbientBitmap, minuteHandAmbientBitmap;
  private Bitmap hourHandShadowBitmap, minuteHandShadowBitmap, secondHandShadowBitmap;
  private Bitmap compBottomBitmap, compDiamondsBitmap, compTopBitmap;
  private Bitmap watchIconBitmap, phoneIconBitmap, stepCounterBitmap, weatherIconBitmap;
  private Bitmap sparklesBitmap, sparkles1Bitmap, sparkles2Bitmap, sparkles3Bitmap;
  private Bitmap numbersBitmap;
  private Bitmap canvasMaskBitmap, widgetBitmap;
  private Bitmap emptyWatch, palletBitmap;

  /**
   * Set by the accelerometer listener when the tilt changes by more than 3 degrees, and cleared at
   * the end of backgroundNonAmbient, so each trigger gives sparkles for one frame.
   */
  private boolean displayReflection;

  private ComponentName thisWidget;
  /**
   * Pixel offsets that push each hand's shadow down and to the right. scaleAllImages sets base
   * values and multiplies them by scale.
   */
  private float hourShadowX, hourShadowY, minuteShadowX, minuteShadowY, secondShadowX, secondShadowY;
  /**
   * rotationDegree is the latest tilt angle. tempRotationDiamondDegree is the angle at the last
   * reflection trigger, and the listener compares the two.
   */
  private float rotationDegree = 0, tempRotationDiamondDegree = 0;

  /**
   * Refreshed on every onDraw and by the time-zone receiver. The hands themselves read
   * analogCalendar.
   */
  protected Time time;

  /**
   * Placed between the hour and minute parts of the digital time text.
   */
  static final String DIGITAL_COLON_STRING = ":";
  private static final long DIGITAL_NORMAL_UPDATE_RATE_MS = 1000;
  /**
   * Used as the alpha of the two ambient paints, so they draw fully opaque.
   */
  static final int DIGITAL_NORMAL_ALPHA = 255;
  static final int DIGITAL_MUTE_ALPHA = 255;

  /**
   * Each tint paint receives a MULTIPLY colour filter from setupOptions, so the white parts of an
   * artwork layer take the chosen colour.
   */
  private Paint background1ColorTintPaint;
  private Paint background2ColorTintPaint;

  private Paint highlight1ColorTintPaint;
  private Paint highlight2ColorTintPaint;

  private Paint numbersBitmapPaint;

  /**
   * Paints the ambient (outline) hands. It carries the AMBIENT_COLOR filter, and resetHandsFilter
   * replaces it with an unfiltered Paint outside outline mode.
   */
  private Paint clockHandBitmapPaint;
  private Paint clockHandTintBitmapPaint;

  private Paint colorSecondsTintBitmapPaint;
  private Paint colorMinutesTintBitmapPaint;
  private Paint colorHoursTintBitmapPaint;

  /**
   * Used for the centred digital time text. Its filter is left unset.
   */
  private Paint mHandCenterPaintBitmap;
  /**
   * With DST_IN, drawing the mask keeps canvas pixels only where the mask is opaque, which cuts
   * the face to its outline.
   */
  private Paint canvasMaskPaint;

  /**
   * Paints for third-party small images: shortcutPaint keeps their colours, and shortcutBWPaint
   * removes saturation for the ambient and grayscale looks.
   */
  private Paint shortcutPaint;
  private Paint shortcutBWPaint;

  private boolean digitalMute;
  private boolean stepsRequested;
  private boolean digital_mLowBitAmbient;
  private boolean isRound;

  /**
   * Read once at setup. The drawing code reads the "screenMode" preference again on each frame.
   */
  private int screenMode;
  private int stepsTotal = 0;
  private int tempInCelcius;
  private int tempInFahrenheit;
  private int weatherCondition;

  /**
   * Both are set to screenSize in scaleAllImages, so the face is always square. resetTextPaint
   * divides screenWidth by 300.
   */
  private int screenWidth;
  private int screenHeight;
  private int screenSize;
  /**
   * Pivot for the hands, the rotating background, the ticks and the sparkles, at half of
   * screenSize.
   */
  private float mCenterX;
  private float mCenterY;
  private int background1Color;
  private int background2Color;
  private int highlight1Color;
  private int highlight2Color;
  private int numbersColor;
  private int secondsColor;
  private int minutesColor;
  private int hoursColor;
  private int textColor;
  private int text2Color;
  private int ambientColor;
  /**
   * Ratio of screenWidth to the mask drawable's width. Every artwork bitmap is resized by it, so
   * artwork drawn at mask size fills the canvas.
   */
  private float scale;

  /**
   * Angles that build up frame by frame while the background is animated. The outer layer turns
   * forward and the centre layer turns backward.
   */
  private int backgroundRotateDegree, backgroundCenterRotateDegree;

  /**
   * The two date lines produced by DateFormatter through setDateStrings.
   */
  private String dateString1;
  private String dateString2;
  private String steps;
  /**
   * Temperature text drawn by the date slot. setTemp replaces it with a value and a degree sign.
   */
  private String currentTemp = "-°";

  private static final int MSG_UPDATE_TIME = 0;

  private long digital_mInteractiveUpdateRateMs = DIGITAL_NORMAL_UPDATE_RATE_MS;

  /**
   * Matrices reused on every frame to avoid allocation. Each one is reset and given a fresh
   * rotation before use.
   */
  private Matrix handHourMatrix = new Matrix();
  private Matrix handMinuteMatrix = new Matrix();
  private Matrix handSecondMatrix = new Matrix();
  private Matrix handSecondAnimationMatrix = new Matrix();
  private Matrix handHourMatrixShadow = new Matrix();
  private Matrix handMinuteMatrixShadow = new Matrix();
  private Matrix handSecondMatrixShadow = new Matrix();

  /**
   * Also supplies the file-name prefix that getIcon uses for third-party complication icons.
   */
  private final String SHARED_PREF_NAME = "DiamondRoyale_Prefs";
  private SharedPreferences.Editor prefEditor;
  private SharedPreferences sharedPrefs;
  public Sensor accelerometerSensor;
  private RemoteViews remoteViews;
  private PutDataRequest requestToSend;
  /**
   * analogCalendar drives the hands and digitalCalendar drives the digital text and date formats.
   * setTimeZones gives each one its own zone.
   */
  private Calendar analogCalendar;
  private Calendar digitalCalendar;
  private Paint datePaint;
  private Paint digitalHourPaint;
  private Paint digitalMinutePaint;
  private Paint digitalAmPmPaint;
  private Paint digitalSecondsPaint;
  private Paint weatherTextPaint;
  private Paint watchBatteryTextPaint;
  private Paint watchBitmapPaint;
  private Paint phoneBitmapPaint;
  private Paint phoneBatteryTextPaint;
  private Paint weatherBitmapPaint;
  private Paint backgroundPaint;
  private Paint complicationTextPaint;
  private Paint complicationLongTextPaint;
  private Paint stepTextPaint;
  private Paint compRangedValue1Paint;
  private Paint compRangedValue2Paint;
  private Paint backgroundBitmapPaint;
  private Date mDate;
  private SimpleDateFormat mDayOfWeekFormat;
  private DateFormat mDateFormat;

  /**
   * Centre, width and height of each dial, keyed by complication id. scaleAllImages fills only
   * DIGITAL, DATE and WATCH, the three ids that drawAllComplications draws.
   */
  private SparseArray<Float> compXCenterArray, compYCenterArray, compWidthArray, compHeightArray;
  private int messageIncrement = 0;
  private Context context;
  private AppWidgetManager appWidgetManager;
  /**
   * Line count and abbreviation flag passed to DateFormatter. Two lines fill dateString1 and
   * dateString2.
   */
  private int dateLines = 2;
  private boolean isAbrev = true;
  /**
   * onVisibilityChanged sets this to true. Until then onDraw skips the face, but it still applies
   * the mask.
   */
  private boolean isWatchfaceReady = false;
  private int dateStartValue = 0;
  private int dateLongTextRefresh = 0;
  private int watchStartValue = 0;
  private int watchLongTextRefresh = 0;
  private int digitalStartValue = 0;
  private int digitalLongTextRefresh = 0;
  /**
   * Guards registration so the receiver is added or removed at most once. Unregistering a receiver
   * that is not registered would throw IllegalArgumentException.
   */
  boolean digitalTimeReceiverRegistered = false;


  /**
   * Scheme ids for setupOptions. It acts only on BACKGROUND1, BACKGROUND2, HIGHLIGHT1, HIGHLIGHT2,
   * AMBIENT, NUMBER, TEXT, HANDS, SECONDS, MINUTES and HOURS, and ignores the rest.
   */
  public static final int BACKGROUND_COLOR = 0;
  public static final int BACKGROUND1_COLOR = 1;
  public static final int BACKGROUND2_COLOR = 2;
  public static final int HIGHLIGHT_COLOR = 3;
  public static final int HIGHLIGHT1_COLOR = 4;
  public static final int HIGHLIGHT2_COLOR = 5;
  public static final int GLOW_COLOR = 6;
  public static final int GLOW1_COLOR = 7;
  public static final int GLOW2_COLOR = 8;
  public static final int AMBIENT_COLOR = 9;
  public static final int NUMBER_COLOR = 10;
  public static final int TEXT_COLOR = 11;
  public static final int TEXT1_COLOR = 12;
  public static final int TEXT2_COLOR = 13;
  public static final int HANDS_COLOR = 14;
  public static final int SECONDS_COLOR = 15;
  public static final int MINUTES_COLOR = 16;
  public static final int HOURS_COLOR = 17;

  /**
   * Only its length is used here, as the starting capacity of the layout SparseArrays.
   */
  public static final int COMPLICATION_IDS[] = {0,1,2,4,5};

  /**
   * Ids of the dial slots. getIcon also uses them to choose an icon file, which is why PHONE,
   * WEATHER and STEP appear here without a slot of their own.
   */
  public static final int COMPLICATION_DIGITAL = 0;
  public static final int COMPLICATION_DATE = 1;
  public static final int COMPLICATION_WATCH = 2;
  public static final int COMPLICATION_PHONE = 3;
  public static final int COMPLICATION_WEATHER = 4;
  public static final int COMPLICATION_STEP = 5;
  /**
   * Store that setupEverything and setWeather read the weather condition and stored temperature
   * from.
   */
  private PelteraData pelteraData;
  /**
   * Last text that was fitted to each paint. When a new text matches, the costly resize loop is
   * skipped. resetTemps and resetEverything clear them so the next frame measures again.
   */
  private String tempDigital = "";
  private String tempSteps = "";
  private String tempDate1 = "";
  private String tempDate2 = "";
  /**
   * Random source for the sparkle rotation angles.
   */
  private Random random = new Random();

  /**
   * Returns at once, because the task runs setup on the thread pool and its onPostExecute then
   * draws and starts the refresh loop on the main thread. The synchronized keyword covers only the
   * submission, not the setup work.
   */
  public synchronized void createWatch() {
    new SetupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Runs the same setup steps as SetupTask, but on the calling thread and without a Handler, so
   * one frame is drawn and no refresh loop starts.
   */
  public synchronized void createWatchWidget() {
    setupEverything();
    scaleAllImages();
    setPaintTextSizes();
    onVisibilityChanged(true);

    // The stored phone battery text is checked against its own default of "100%". An exact match,
    // which includes a key that has never been written, asks Utils to start its refresh service.
    if(sharedPrefs.getString("phoneBattery", "100%").equals("100%")) {
      Utils.refreshServiceAction(context, "Start");
    }
    // Sets the flag back to true after setupEverything cleared it, which marks setup as finished.
    prefEditor.putBoolean("drawWatchfaceSetup", true).commit();
    onDraw();

  }

  /**
   * Wraps palletBitmap. Every layer of every frame is drawn here before the result is copied to
   * the preview, the widget or the wallpaper.
   */
  private Canvas canvas;
  private Runnable refreshWatchRunnable;

  /**
   * Only stores its arguments. screenSize is the edge length in pixels of the square face, and the
   * remaining setup waits for createWatch or createWatchWidget.
   */
  public DrawWatchFace(Context context, ImageView imageView, boolean isWidget, int screenSize) {
    this.context = context;
    this.imageView = imageView;
    this.isWidget = isWidget;
    this.screenSize = screenSize;
  }

  /**
   * The only key acted on is "SettingsFragmentActive". When it becomes false the accelerometer is
   * released. A null key, which the platform passes when the file is cleared, makes the String
   * switch throw, and the catch absorbs it.
   */
  private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener =
  new SharedPreferences.OnSharedPreferenceChangeListener() {
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
      try {
        switch (key) {
          case "SettingsFragmentActive":
            boolean isSettingsFragment = prefs.getBoolean(key, false);
            if (!isSettingsFragment) {
              unregisterAccelerometer();
            }
            break;
        }
      } catch (NullPointerException e) {
        e.printStackTrace();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  };

  /**
   * Registered for ACTION_TIMEZONE_CHANGED. A calendar left on "default" follows the new system
   * zone, while a calendar with a zone chosen by the user keeps it.
   */
  final BroadcastReceiver digitalTimeReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (sharedPrefs.getString("digitalTimeZoneSelectedId", "default").equals("default")) {
        digitalCalendar.setTimeZone(TimeZone.getDefault());
      }
      if (sharedPrefs.getString("analogTimeZoneSelectedId", "default").equals("default")) {
        analogCalendar.setTimeZone(TimeZone.getDefault());
      }
      // Time.clear switches the Time object to the zone named in the broadcast before setToNow
      // reads the clock.
      if (intent.getStringExtra("time-zone") != null) {
        time.clear(intent.getStringExtra("time-zone"));
      }
      time.setToNow();
      // Builds the date formats again so they are bound to digitalCalendar and its current zone.
      initFormats();
    }
  };


  /**
   * Created only in SetupTask.onPostExecute for non-widget use. Elsewhere it stays null, and
   * start, updateSeconds and endWatchRefresh then do nothing.
   */
  private Handler mHandler;

  /**
   * Restarts the refresh loop after the "updateTime" delay, 30 ms by default. Calling it while the
   * loop is running queues a second chain of runs, and endWatchRefresh removes every pending post
   * of the runnable.
   */
  public void start() {
    if(mHandler != null){
      mHandler.postDelayed(refreshWatchRunnable, sharedPrefs.getInt("updateTime", 30));
    }
    registerAccelerometer();
  }

  public SensorManager sensorManager;

  // Tilt angle of the device, used to trigger the sparkle reflection
  public SensorEventListener sensorListener = new SensorEventListener() {
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
      if(!sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
        if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
          // atan2(x, y) converted to degrees gives the device's rotation about the screen axis.
          // For example x=0, y=9.8 gives 0, and x=9.8, y=0 gives 90. The listener ignores readings
          // while "isAlwaysAmbient" is set.
          rotationDegree = (float) (Math.atan2(sensorEvent.values[0], sensorEvent.values[1]) / (Math.PI / 180));
          // Only a change of more than 3 degrees since the last trigger sets the flag, so small
          // tremors do not flash sparkles on every sensor event.
          if (rotationDegree - tempRotationDiamondDegree > 3 || tempRotationDiamondDegree - rotationDegree > 3) {
            tempRotationDiamondDegree = rotationDegree;
            displayReflection = true;
          }
        }
      }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }
  };

  /**
   * Order matters here. The preferences must be open first because most steps read them, and the
   * typeface must exist before any createTextPaint(int) call. It also marks "drawWatchfaceSetup"
   * false until the caller finishes setup.
   */
  private void setupEverything() {
    Resources resources = context.getResources();

    // Registers the listener on every setup call. The platform keeps its listeners in a weak map,
    // so this field must keep the listener alive.
    sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
    sharedPrefs.registerOnSharedPreferenceChangeListener(preferenceListener);
    prefEditor = sharedPrefs.edit();

    pelteraData = new PelteraData(context, "data", "CHANGE_ME_KEY_16");

    // commit writes to disk synchronously, so other readers see setup as unfinished before this
    // method goes on.
    prefEditor.putBoolean("drawWatchfaceSetup", false).commit();

    sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

    time = new Time();

    // Must be assigned before the createTextPaint calls below, because they read this field to set
    // the text typeface.
    DIGITAL_NORMAL_TYPEFACE = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);

    // Initialize background
    palletBitmap = Bitmap.createBitmap(screenSize, screenSize, Bitmap.Config.ARGB_8888);
    // The square bitmap is screenSize pixels on a side. Every draw goes to it, and the mask, the
    // preview and the widget all use it unchanged.
    canvas = new Canvas(palletBitmap);

    backgroundBitmapPaint = new Paint();
    backgroundBitmapPaint.setColor(Color.BLACK);
    backgroundBitmapPaint.setFilterBitmap(true);

    background1ColorTintPaint = new Paint();
    background1ColorTintPaint.setColor(context.getResources().getColor(R.color.white));
    background1ColorTintPaint.setAntiAlias(true);
    background1ColorTintPaint.setStyle(Paint.Style.FILL);
    background1ColorTintPaint.setTextAlign(Paint.Align.CENTER);
    background1ColorTintPaint.setFilterBitmap(true);

    background2ColorTintPaint = new Paint();
    background2ColorTintPaint.setColor(context.getResources().getColor(R.color.white));
    background2ColorTintPaint.setAntiAlias(true);
    background2ColorTintPaint.setStyle(Paint.Style.FILL);
    background2ColorTintPaint.setTextAlign(Paint.Align.CENTER);
    background2ColorTintPaint.setFilterBitmap(true);

    highlight1ColorTintPaint = new Paint();
    highlight1ColorTintPaint.setColor(context.getResources().getColor(R.color.white));
    highlight1ColorTintPaint.setAntiAlias(true);
    highlight1ColorTintPaint.setStyle(Paint.Style.FILL);
    highlight1ColorTintPaint.setTextAlign(Paint.Align.CENTER);
    highlight1ColorTintPaint.setFilterBitmap(true);

    highlight2ColorTintPaint = new Paint();
    highlight2ColorTintPaint.setColor(context.getResources().getColor(R.color.white));
    highlight2ColorTintPaint.setAntiAlias(true);
    highlight2ColorTintPaint.setStyle(Paint.Style.FILL);
    highlight2ColorTintPaint.setTextAlign(Paint.Align.CENTER);
    highlight2ColorTintPaint.setFilterBitmap(true);

    // At draw time backgroundAmbient and drawCompBackground switch this paint between STROKE and
    // FILL and between white and black. Its MULTIPLY filter then turns white strokes into the
    // ambient colour.
    ambientColorTintPaint = new Paint();
    ambientColorTintPaint.setColor(context.getResources().getColor(R.color.white));
    ambientColorTintPaint.setAlpha(DIGITAL_NORMAL_ALPHA);
    ambientColorTintPaint.setAntiAlias(true);
    ambientColorTintPaint.setStyle(Paint.Style.FILL);
    ambientColorTintPaint.setStrokeWidth(3);
    ambientColorTintPaint.setTextAlign(Paint.Align.CENTER);
    ambientColorTintPaint.setFilterBitmap(true);

    ambientCircleCenterPaint = new Paint();
    ambientCircleCenterPaint.setColor(context.getResources().getColor(R.color.white));
    ambientCircleCenterPaint.setAlpha(DIGITAL_NORMAL_ALPHA);
    ambientCircleCenterPaint.setAntiAlias(true);
    ambientCircleCenterPaint.setStyle(Paint.Style.FILL);
    ambientCircleCenterPaint.setStrokeWidth(3);
    ambientCircleCenterPaint.setTextAlign(Paint.Align.CENTER);

    tickPaint = new Paint();
    tickPaint.setColor(context.getResources().getColor(R.color.white));
    tickPaint.setStrokeWidth(2.0f);
    tickPaint.setAntiAlias(true);
    tickPaint.setStyle(Paint.Style.STROKE);

    // digitalCalendar is created further down. initFormats, which runs from onVisibilityChanged,
    // needs both calendars to exist.
    analogCalendar = Calendar.getInstance();
    digital_mLineHeight = resources.getDimension(R.dimen.digital_line_height);
    digital_mAmString = "AM";
    digital_mPmString = "PM";

    // Background
    backgroundPaint = new Paint();
    backgroundPaint.setColor(resources.getColor(R.color.black));
    backgroundPaint.setAntiAlias(true);
    backgroundPaint.setFilterBitmap(true);

    // DATE COMPLICATION
    datePaint =createTextPaint(resources.getColor(R.color.white));
    datePaint.setColor(resources.getColor(R.color.white));
    datePaint.setTextAlign(Paint.Align.CENTER);

    // DIGITAL COMPLICATION
    digitalHourPaint =createTextPaint(resources.getColor(R.color.white));
    digitalHourPaint.setColor(resources.getColor(R.color.white));
    digitalHourPaint.setTextAlign(Paint.Align.CENTER);
    digitalMinutePaint =createTextPaint(resources.getColor(R.color.white));
    digitalMinutePaint.setColor(resources.getColor(R.color.white));

    digitalAmPmPaint =createTextPaint(resources.getColor(R.color.white));
    digitalAmPmPaint.setColor(resources.getColor(R.color.white));
    digitalAmPmPaint.setTextAlign(Paint.Align.CENTER);
    digitalSecondsPaint =createTextPaint(resources.getColor(R.color.white));
    digitalSecondsPaint.setColor(resources.getColor(R.color.white));
    digitalSecondsPaint.setTextAlign(Paint.Align.CENTER);

    // WATCH COMPLICATION
    watchBatteryTextPaint =createTextPaint(resources.getColor(R.color.white));
    watchBatteryTextPaint.setColor(resources.getColor(R.color.white));
    watchBatteryTextPaint.setTextAlign(Paint.Align.CENTER);
    watchBitmapPaint = new Paint();
    watchBitmapPaint.setColor(resources.getColor(R.color.white));
    watchBitmapPaint.setFilterBitmap(true);
    watchBitmapPaint.setTextAlign(Paint.Align.CENTER);
    // SRC_ATOP keeps each icon's alpha but replaces its colour, so every icon becomes a solid
    // shape in the text colour. setupOptions(TEXT_COLOR) and setColor later swap this filter.
    PorterDuffColorFilter iconFilter =
        new PorterDuffColorFilter(resources.getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
    watchBitmapPaint.setColorFilter(iconFilter);


  // STEP COMPLICATION
    stepTextPaint =createTextPaint(resources.getColor(R.color.white));
    stepTextPaint.setTextAlign(Paint.Align.CENTER);

  // PHONE COMPLICATION
    phoneBatteryTextPaint =createTextPaint(resources.getColor(R.color.white));
    phoneBatteryTextPaint.setColor(resources.getColor(R.color.white));
    phoneBatteryTextPaint.setTextAlign(Paint.Align.CENTER);
    phoneBitmapPaint = new Paint();
    phoneBitmapPaint.setColor(resources.getColor(R.color.white));
    phoneBitmapPaint.setFilterBitmap(true);
    phoneBitmapPaint.setTextAlign(Paint.Align.CENTER);
    phoneBitmapPaint.setColorFilter(iconFilter);

  // WEATHER COMPLICATION
    weatherTextPaint =createTextPaint(resources.getColor(R.color.white));
    weatherTextPaint.setTextAlign(Paint.Align.CENTER);
    weatherBitmapPaint = new Paint();
    weatherBitmapPaint.setColor(resources.getColor(R.color.white));
    weatherBitmapPaint.setFilterBitmap(true);
    weatherBitmapPaint.setTextAlign(Paint.Align.CENTER);
    weatherBitmapPaint.setColorFilter(iconFilter);

  // Complication Paint
    complicationTextPaint =createTextPaint(resources.getColor(R.color.white));
    complicationTextPaint.setTextAlign(Paint.Align.CENTER);
    complicationLongTextPaint =createTextPaint(resources.getColor(R.color.white));
    complicationLongTextPaint.setTextAlign(Paint.Align.CENTER);
    // Paint for the full background track of a ranged complication. compRangedValue2Paint, which
    // takes the seconds colour, draws the value part over it.
    compRangedValue1Paint =createTextPaint(resources.getColor(R.color.white));
    compRangedValue1Paint.setStyle(Paint.Style.STROKE);
    // Widget frames get a 15-pixel stroke and other uses get 4 pixels.
    if(isWidget) {
      compRangedValue1Paint.setStrokeWidth(15);
    }
    else {
      compRangedValue1Paint.setStrokeWidth(4);
    }
    compRangedValue1Paint.setStrokeCap(Paint.Cap.ROUND);
    compRangedValue1Paint.setAntiAlias(true);
    compRangedValue2Paint = createTextPaint(resources.getColor(R.color.white));
    compRangedValue2Paint.setStyle(Paint.Style.STROKE);
    if(isWidget) {
      compRangedValue2Paint.setStrokeWidth(15);
    }
    else {
      compRangedValue2Paint.setStrokeWidth(4);
    }
    compRangedValue2Paint.setStrokeCap(Paint.Cap.ROUND);
    compRangedValue2Paint.setAntiAlias(true);

  // Clock Paint
    clockHandBitmapPaint = new Paint();
    clockHandBitmapPaint.setColor(resources.getColor(R.color.white));
    clockHandBitmapPaint.setFilterBitmap(true);

    clockHandTintBitmapPaint = new Paint();
    clockHandTintBitmapPaint.setColor(resources.getColor(R.color.white));
    clockHandTintBitmapPaint.setFilterBitmap(true);

    colorSecondsTintBitmapPaint = new Paint();
    colorSecondsTintBitmapPaint.setColor(resources.getColor(R.color.white));
    colorSecondsTintBitmapPaint.setFilterBitmap(true);

    colorMinutesTintBitmapPaint = new Paint();
    colorMinutesTintBitmapPaint.setColor(resources.getColor(R.color.white));
    colorMinutesTintBitmapPaint.setFilterBitmap(true);

    colorHoursTintBitmapPaint = new Paint();
    colorHoursTintBitmapPaint.setTextAlign(Paint.Align.CENTER);
    colorHoursTintBitmapPaint.setFilterBitmap(true);

    numbersBitmapPaint = new Paint();
    numbersBitmapPaint.setStyle(Paint.Style.FILL);
    numbersBitmapPaint.setColor(resources.getColor(R.color.white));
    numbersBitmapPaint.setFilterBitmap(true);

    mHandCenterPaintBitmap =  new Paint();
    mHandCenterPaintBitmap.setTextAlign(Paint.Align.CENTER);
    mHandCenterPaintBitmap.setFilterBitmap(true);

    canvasMaskPaint = new Paint();
    canvasMaskPaint.setColor(Color.BLACK);
    canvasMaskPaint.setFilterBitmap(true);
    // DST_IN keeps the destination where the source is opaque and clears it elsewhere. onDraw
    // applies this mask as the last step.
    canvasMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

    // Shortcut Paint
    shortcutPaint = new Paint();
    shortcutPaint.setFilterBitmap(true);
    shortcutBWPaint = new Paint();
    shortcutBWPaint.setFilterBitmap(true);

    // A saturation of 0 turns each pixel into its grey luminance, which gives shortcutBWPaint its
    // colourless look.
    ColorMatrix matrix = new ColorMatrix();
    matrix.setSaturation(0);
    ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
    shortcutBWPaint.setColorFilter(filter);

    // Only loads the colour fields. setThemeOptions, which scaleAllImages calls, turns them into
    // filters.
    setThemeColors();

    screenMode = sharedPrefs.getInt("screenMode", FULL_COLOR_MODE);

    digitalCalendar = Calendar.getInstance();
    mDate = new Date();

    // Set Weather
    weatherCondition = pelteraData.getInt("weatherCondition", -1);
    // Starting text only. scaleAllImages calls setWeather, which replaces it through setTemp.
    currentTemp = "13°";
  }

  /**
   * Each colour comes from its "*ColorPicker" preference, with the matching colour resource as the
   * default when the key is missing.
   */
  private void setThemeColors() {
    background1Color = sharedPrefs.getInt("background1ColorPicker",
        context.getResources().getColor(R.color.background1));
    background2Color = sharedPrefs.getInt("background2ColorPicker",
        context.getResources().getColor(R.color.background2));

    highlight1Color = sharedPrefs.getInt("highlight1ColorPicker",
        context.getResources().getColor(R.color.highlight1));
    highlight2Color = sharedPrefs.getInt("highlight2ColorPicker",
        context.getResources().getColor(R.color.highlight2));

    numbersColor = sharedPrefs.getInt("numberColorPicker",
        context.getResources().getColor(R.color.numbers));

    secondsColor = sharedPrefs.getInt("secondsColorPicker",
        context.getResources().getColor(R.color.seconds));
    minutesColor = sharedPrefs.getInt("minutesColorPicker",
        context.getResources().getColor(R.color.minutes));
    hoursColor = sharedPrefs.getInt("hoursColorPicker",
        context.getResources().getColor(R.color.hours));

    textColor = sharedPrefs.getInt("textColorPicker",
        context.getResources().getColor(R.color.text));
    ambientColor = sharedPrefs.getInt("ambientColorPicker",
        context.getResources().getColor(R.color.ambient));
  }

  /**
   * Applies one colour to one group of paints. For bitmap layers it uses MULTIPLY, which scales
   * each channel by the colour. A white pixel under orange (255,128,0) becomes (255,128,0), and a
   * mid-grey 128 becomes about (128,64,0). Each call replaces the earlier filter of that paint.
   */
  public void setupOptions(int colorScheme, int color) {
    // Background 1
    if (colorScheme == BACKGROUND1_COLOR) {
      PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
      background1ColorTintPaint.setColorFilter(filter);
    }

    // Background 2
    else if (colorScheme == BACKGROUND2_COLOR) {
      PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
      background2ColorTintPaint.setColorFilter(filter);
    }

    // Numbers
    else if (colorScheme == NUMBER_COLOR) {
      PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
      numbersBitmapPaint.setColorFilter(filter);
    }

    // clockHandTintBitmapPaint
    else if (colorScheme == HANDS_COLOR) {
      PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
      clockHandTintBitmapPaint.setColorFilter(filter);
    }

    // colorSecondsTintBitmapPaint
    else if (colorScheme == SECONDS_COLOR) {
      // Seconds also sets the colour of the ranged-value arc and the digital seconds text.
      PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
      colorSecondsTintBitmapPaint.setColorFilter(filter);
      compRangedValue2Paint.setColor(color);
      digitalSecondsPaint.setColor(color);
    }

    // colorMinutesTintBitmapPaint
    else if (colorScheme == MINUTES_COLOR) {
      PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
      colorMinutesTintBitmapPaint.setColorFilter(filter);
    }

    // colorHoursTintBitmapPaint
    else if (colorScheme == HOURS_COLOR) {
      PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
      colorHoursTintBitmapPaint.setColorFilter(filter);
    }

    // Highlight 1
    else if (colorScheme == HIGHLIGHT1_COLOR) {
      PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
      highlight1ColorTintPaint.setColorFilter(filter);
    }

    // Highlight 2
    else if (colorScheme == HIGHLIGHT2_COLOR) {
      PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
      highlight2ColorTintPaint.setColorFilter(filter);
    }

    // Normal Text Color
    else if (colorScheme == TEXT_COLOR) {
      // Text paints receive the colour directly. digitalSecondsPaint is left out because the
      // SECONDS scheme sets it.
      digitalHourPaint.setColor(color);
      digitalMinutePaint.setColor(color);
      digitalAmPmPaint.setColor(color);

      watchBatteryTextPaint.setColor(color);
      phoneBatteryTextPaint.setColor(color);
      weatherTextPaint.setColor(color);
      datePaint.setColor(color);
      stepTextPaint.setColor(color);
      complicationTextPaint.setColor(color);
      complicationLongTextPaint.setColor(color);

      // Icons use SRC_ATOP so they take the text colour exactly and stay solid.
      PorterDuffColorFilter iconFilter =
          new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
      watchBitmapPaint.setColorFilter(iconFilter);
      phoneBitmapPaint.setColorFilter(iconFilter);
      weatherBitmapPaint.setColorFilter(iconFilter);
    }

    // Ambient
    else if(colorScheme == AMBIENT_COLOR) {
      // The same MULTIPLY filter colours the ambient rings and dial outlines, the ambient hands
      // through clockHandBitmapPaint, and the tick lines through their plain colour.
      PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
      ambientColorTintPaint.setColorFilter(filter);
      tickPaint.setColor(color);

      clockHandBitmapPaint.setColorFilter(filter);
    }
  }

  /**
   * Puts a new, unfiltered white Paint in place of the ambient hand paint, so the ambient colour
   * does not carry over into the grayscale or full-colour looks.
   */
  private void resetHandsFilter() {
    clockHandBitmapPaint.reset();
    clockHandBitmapPaint = new Paint();
    clockHandBitmapPaint.setColor(Color.WHITE);
    clockHandBitmapPaint.setFilterBitmap(true);
  }

  private Resources getResources() {
    return context.getResources();
  }

  /**
   * Loads the colours again and applies every themed group. AMBIENT and HANDS are left out, so
   * those paints keep their earlier state.
   */
  public void setThemeOptions() {
    setThemeColors();

    setupOptions(BACKGROUND1_COLOR, background1Color);
    setupOptions(BACKGROUND2_COLOR, background2Color);

    setupOptions(HIGHLIGHT1_COLOR, highlight1Color);
    setupOptions(HIGHLIGHT2_COLOR, highlight2Color);

    setupOptions(NUMBER_COLOR, numbersColor);

    // Hand stuff
    setupOptions(SECONDS_COLOR, secondsColor);
    setupOptions(MINUTES_COLOR, minutesColor);
    setupOptions(HOURS_COLOR, hoursColor);

    // Complications Stuff
    setupOptions(TEXT_COLOR, textColor);
  }

  /**
   * Multiplying by white leaves every pixel as it is, so each layer shows its own artwork colours
   * and loses the theme tint.
   */
  private void setThemeOptionsGrey (){
    setupOptions(BACKGROUND1_COLOR, Color.WHITE);
    setupOptions(BACKGROUND2_COLOR, Color.WHITE);

    setupOptions(HIGHLIGHT1_COLOR, Color.WHITE);
    setupOptions(HIGHLIGHT2_COLOR, Color.WHITE);

    setupOptions(NUMBER_COLOR, Color.WHITE);

    // Hand stuff
    setupOptions(SECONDS_COLOR, Color.WHITE);
    setupOptions(MINUTES_COLOR, Color.WHITE);
    setupOptions(HOURS_COLOR, Color.WHITE);

    // Complications Stuff
    setupOptions(TEXT_COLOR, Color.WHITE);
  }

  /**
   * Uses the same three-way choice as drawBackground and drawAnalog. In ambient or always-ambient
   * state, outline mode paints everything in the ambient colour, grayscale mode uses white
   * filters, and any other mode uses the theme. Outside both states the theme always applies.
   */
  public void setAmbientScreenColors() {
    if(sharedPrefs.getBoolean("inAmbientMode", false)) {
      // In outline mode the hand paint is not reset, so the AMBIENT_COLOR filter applied a few
      // lines below stays on the ambient hands.
      if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE) {
        setColor(sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
        setupOptions(TEXT_COLOR,
                sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
        setupOptions(SECONDS_COLOR,
                sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
        setupOptions(AMBIENT_COLOR,
                sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
      } else if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == GRAYSCALE_MODE) {
        resetHandsFilter();
        setThemeOptionsGrey();
      } else {
        resetHandsFilter();
        setThemeOptions();
      }
    }
    else if(sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
      if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE) {
        setColor(sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
        setupOptions(TEXT_COLOR,
                sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
        setupOptions(SECONDS_COLOR,
                sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
        setupOptions(AMBIENT_COLOR,
            sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
      } else if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == GRAYSCALE_MODE) {
        resetHandsFilter();
        setThemeOptionsGrey();
      } else {
        resetHandsFilter();
        setThemeOptions();
      }
    }
    else {
      resetHandsFilter();
      setThemeOptions();
    }
  }

  private Typeface DIGITAL_NORMAL_TYPEFACE;
  /**
   * Uses the shared sans-serif typeface, which must be set first.
   */
  private Paint createTextPaint(int textColor) {
    return createTextPaint(textColor, DIGITAL_NORMAL_TYPEFACE);
  }
  protected Paint createTextPaint(int defaultInteractiveColor, Typeface typeface) {
    Paint paint = new Paint();
    paint.setColor(defaultInteractiveColor);
    paint.setTypeface(typeface);
    paint.setAntiAlias(true);
    return paint;
  }

  /**
   * The base sizes suit a 300-pixel face, and resetTextPaint scales them to the real width. It
   * must run after scaleAllImages, because screenWidth is 0 until then.
   */
  public void setPaintTextSizes() {
    isRound = true;

    resetTextPaint(datePaint, 20);
    resetTextPaint(digitalHourPaint, 23);
    resetTextPaint(digitalMinutePaint, 23);
    resetTextPaint(digitalAmPmPaint, 13);
    resetTextPaint(digitalSecondsPaint, 15);
    resetTextPaint(watchBatteryTextPaint, 17);
    resetTextPaint(phoneBatteryTextPaint, 17);
    resetTextPaint(weatherTextPaint, 18);
    resetTextPaint(stepTextPaint, 16);
  }

  private synchronized void resetTextPaint(Paint paint, int textSize) {
    // For example, screenWidth 450 with base 20 gives a text size of 20 × 1.5 = 30. Callers call
    // this before resizePaintTextSize, because resizing can only shrink the size.
    paint.setTextSize(textSize * (screenWidth / 300f));
  }

  /**
   * Gives one flat colour to all text and icons, the seconds included. Outline ambient mode uses
   * it.
   */
  public void setColor(int color) {
    digitalHourPaint.setColor(color);
    digitalSecondsPaint.setColor(color);
    digitalMinutePaint.setColor(color);
    digitalAmPmPaint.setColor(color);
    datePaint.setColor(color);
    watchBatteryTextPaint.setColor(color);
    phoneBatteryTextPaint.setColor(color);
    weatherTextPaint.setColor(color);
    stepTextPaint.setColor(color);
    complicationTextPaint.setColor(color);
    complicationLongTextPaint.setColor(color);


    PorterDuffColorFilter iconFilter =
        new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    watchBitmapPaint.setColorFilter(iconFilter);
    phoneBitmapPaint.setColorFilter(iconFilter);
    weatherBitmapPaint.setColorFilter(iconFilter);
  }

  /**
   * "%02d" pads to two digits, so 7 becomes "07" and 12 stays "12".
   */
  private String formatTwoDigitNumber(int hour) {
    return String.format("%02d", hour);
  }

  /**
   * Maps Calendar.AM to the AM text. Any other value gives the PM text.
   */
  private String getAmPmString(int amPm) {
    return amPm == Calendar.AM ? digital_mAmString : digital_mPmString;
  }

  private String digital_mAmString;
  private String digital_mPmString;
  private float digital_mLineHeight;

  public void scaleAllImages() {
    // drawClock stays false while bitmaps are replaced, so a draw during loading shows only a
    // black disc. scale must be known before any scaleImage call, which is why setImageScale runs
    // first.
    drawClock = false;

    screenWidth = screenSize;
    screenHeight = screenSize;

    // Centre of the square face, for example 225 on a 450-pixel screen.
    mCenterX = screenSize / 2F;
    mCenterY = screenSize / 2F;

    // Default
    setImageScale(context.getResources(), R.drawable.watch_bg_mask);

    // Set theme options
    setThemeOptions();
    // Runs after setThemeOptions so ambient or grayscale state overrides the theme filters it just
    // set.
    setAmbientScreenColors();

    // Complication positions and sizes
    compXCenterArray = new SparseArray<>(COMPLICATION_IDS.length);
    // The remaining arrays use the same capacity, one slot for each id in COMPLICATION_IDS.
    compYCenterArray = new SparseArray<>(COMPLICATION_IDS.length);
    compWidthArray = new SparseArray<>(COMPLICATION_IDS.length);
    compHeightArray = new SparseArray<>(COMPLICATION_IDS.length);

    // Positions are fractions of the face. On a 450-pixel screen the digital dial is centred at
    // (225, 347.5), the date dial at (344.6, 189.4) and the watch dial at (105.4, 189.4). Each
    // dial is 82.6 wide and 35.8 high.
    compXCenterArray.put(COMPLICATION_DIGITAL, screenWidth * 0.500F);
    compXCenterArray.put(COMPLICATION_DATE, screenWidth * 0.76574212F);
    compXCenterArray.put(COMPLICATION_WATCH, screenWidth * 0.23425788F);

    compYCenterArray.put(COMPLICATION_DIGITAL, screenHeight * 0.77211389F);
    compYCenterArray.put(COMPLICATION_DATE, screenHeight * 0.42091453F);
    compYCenterArray.put(COMPLICATION_WATCH, screenHeight * 0.42091453F);

    compWidthArray.put(COMPLICATION_DIGITAL, screenWidth * 0.18365817F);
    compWidthArray.put(COMPLICATION_DATE, screenWidth * 0.18365817F);
    compWidthArray.put(COMPLICATION_WATCH, screenWidth * 0.18365817F);

    compHeightArray.put(COMPLICATION_DIGITAL, screenHeight * 0.07946027F);
    compHeightArray.put(COMPLICATION_DATE, screenHeight * 0.07946027F);
    compHeightArray.put(COMPLICATION_WATCH, screenHeight * 0.07946027F);

    // Start
    backgroundBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_background);
    // Every artwork drawable is decoded at full size and then resized by scale, which produces a
    // second bitmap.
    backgroundBitmap = scaleImage(backgroundBitmap, screenWidth, false);

    background2Bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_background2);
    background2Bitmap = scaleImage(background2Bitmap, screenWidth, false);

    backgroundTopBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_background_top);
    backgroundTopBitmap = scaleImage(backgroundTopBitmap, screenWidth, false);

    whiteDiamondsLargeBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_diamonds_white_large);
    whiteDiamondsLargeBitmap = scaleImage(whiteDiamondsLargeBitmap, screenWidth, false);

    blackDiamondsBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_diamonds_black);
    blackDiamondsBitmap = scaleImage(blackDiamondsBitmap, screenWidth, false);

    whiteDiamondsSmallBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_diamonds_white_small);
    whiteDiamondsSmallBitmap = scaleImage(whiteDiamondsSmallBitmap, screenWidth, false);

    whiteDiamondsSmallBottomBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_diamonds_white_small_bottom);
    whiteDiamondsSmallBottomBitmap = scaleImage(whiteDiamondsSmallBottomBitmap, screenWidth, false);

    sparklesBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_sparkles);
    sparklesBitmap = scaleImage(sparklesBitmap, screenWidth, false);

    sparkles1Bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_sparkles1);
    sparkles1Bitmap = scaleImage(sparkles1Bitmap, screenWidth, false);

    sparkles2Bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_sparkles2);
    sparkles2Bitmap = scaleImage(sparkles2Bitmap, screenWidth, false);

    sparkles3Bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_sparkles3);
    sparkles3Bitmap = scaleImage(sparkles3Bitmap, screenWidth, false);

    numbersBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_numbers);
    numbersBitmap = scaleImage(numbersBitmap, screenWidth, false);

    compBottomBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_comp_bottom);
    compBottomBitmap = scaleImage(compBottomBitmap, screenWidth, false);

    compDiamondsBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_comp_diamonds);
    compDiamondsBitmap = scaleImage(compDiamondsBitmap, screenWidth, false);

    compTopBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_comp_top);
    compTopBitmap = scaleImage(compTopBitmap, screenWidth, false);

    hourHandBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_hour);
    hourHandBitmap = scaleImage(hourHandBitmap, screenWidth, false);

    hourHandColorBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_hour_color);
    hourHandColorBitmap = scaleImage(hourHandColorBitmap, screenWidth, false);

    hourHandAmbientBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_hour_ambient);
    hourHandAmbientBitmap = scaleImage(hourHandAmbientBitmap, screenWidth, false);

    hourHandShadowBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_hour_shadow);
    hourHandShadowBitmap = scaleImage(hourHandShadowBitmap, screenWidth, false);

    minuteHandBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_minute);
    minuteHandBitmap = scaleImage(minuteHandBitmap, screenWidth, false);

    minuteHandColorBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_minute_color);
    minuteHandColorBitmap = scaleImage(minuteHandColorBitmap, screenWidth, false);

    minuteHandAmbientBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_minute_ambient);
    minuteHandAmbientBitmap = scaleImage(minuteHandAmbientBitmap, screenWidth, false);

    minuteHandShadowBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_minute_shadow);
    minuteHandShadowBitmap = scaleImage(minuteHandShadowBitmap, screenWidth, false);

    secondHandBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_second);
    secondHandBitmap = scaleImage(secondHandBitmap, screenWidth, false);

    secondHandColorBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_second_color);
    secondHandColorBitmap = scaleImage(secondHandColorBitmap, screenWidth, false);

    secondHandShadowBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_second_shadow);
    secondHandShadowBitmap = scaleImage(secondHandShadowBitmap, screenWidth, false);

    // Widget mode also needs the watch-frame picture, chosen by the "widgetImage" preference.
    if(isWidget) {
      setupWidgetImage(sharedPrefs.getInt("widgetImage", 0));
    }

    watchIconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_ic_watch);
    watchIconBitmap = scaleImage(watchIconBitmap, screenWidth, false);

    phoneIconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_ic_phone);
    phoneIconBitmap = scaleImage(phoneIconBitmap, screenWidth, false);

    stepCounterBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_ic_step_counter);
    stepCounterBitmap = scaleImage(stepCounterBitmap, screenWidth, false);

    // Loads the weather icon and temperature from stored values. It also sets drawClock to true on
    // return.
    setWeather();

    // Canvas MaskBitmap
    canvasMaskBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_mask);
    // The mask is the same drawable that set scale, so after scaling it matches the face size
    // exactly.
    canvasMaskBitmap = scaleImage(canvasMaskBitmap, screenWidth, false);

    // Shadows
    hourShadowX = 6F;
    // Base offsets for mask-sized artwork. With scale 1.5 the hour shadow moves (9, 13.5) pixels.
    hourShadowY = 9F;
    minuteShadowX = 8F;
    minuteShadowY = 10F;
    secondShadowX = 10F;
    secondShadowY = 14F;

    hourShadowX *= scale;
    hourShadowY *= scale;
    minuteShadowX *= scale;
    minuteShadowY *= scale;
    secondShadowX *= scale;
    secondShadowY *= scale;

    // From here on onDraw draws the full face.
    drawClock = true;
  }

  /**
   * Decodes the drawable only to read its width, sets scale to screenWidth divided by that width,
   * and recycles the bitmap. A 600-pixel drawable on a 450-pixel screen gives a scale of 0.75.
   */
  private void setImageScale(Resources resources, int id) {
    Log.d(TAG, "setImageScale()") ;
    backgroundBitmap =
        BitmapFactory.decodeResource(resources, id);
    // The cast to float avoids integer division, which would truncate any ratio below 1 to 0.
    scale = screenWidth / (float) backgroundBitmap.getWidth();

    Log.d(TAG, "screenWidth:" + screenWidth) ;
    Log.d(TAG, "backgroundBitmap.getWidth():" + backgroundBitmap.getWidth()) ;
    Log.d(TAG, "Image Scale:" + scale) ;

    recycleBitmap(backgroundBitmap);
  }

  private boolean drawClock;

  /**
   * With isComplication false, which every call here passes, the bitmap is always resized by scale
   * and maxWidth has no effect. With true, it is resized only when wider than maxWidth + 1.
   */
  private Bitmap scaleImage(Bitmap bitmap, int maxWidth, boolean isComplication) {
    Bitmap result = bitmap;

    if(isComplication) {
      if (result.getWidth() > maxWidth + 1) {
        result = Bitmap.createScaledBitmap(result, (int) (result.getWidth() * scale),
            (int) (result.getHeight() * scale), true);
      }
    }
    else {
      result = Bitmap.createScaledBitmap(result, (int) (result.getWidth() * scale),
          (int) (result.getHeight() * scale), true);
    }
    return result;
  }

  /**
   * Frees all artwork, then rebuilds it synchronously in widget mode, which also loads the frame
   * picture and draws once. It then switches to live-wallpaper mode and clears the text caches so
   * sizes are measured again.
   */
  public void resetEverything() {
    recycleAllBitmaps();

    setWidget(true);
    createWatchWidget();
    setWidget(false);
    setLiveWallpaper(true);

    // The paints were just rebuilt at their base sizes, so the cached strings no longer match
    // them.
    tempDigital = "";
    tempSteps = "";
    tempDate1 = "";
    tempDate2 = "";
  }

  public void resetTemps() {
    tempDigital = "";
    tempSteps = "";
    tempDate1 = "";
    tempDate2 = "";
  }

  /**
   * Draws the finished face and its frame picture onto a wallpaper canvas, both centred on one
   * point. Frame setup comes from resetEverything, because emptyWatch is loaded only in widget
   * mode.
   */
  public void setLiveWallpaper(Canvas canvas, float xPosition) {
    if (canvas != null) {
      try {
        float widthPlacement = xPosition;
        // xPosition is used only when "wallpaperSize" is 0. Otherwise the face is centred
        // horizontally.
        if(sharedPrefs.getInt("wallpaperSize", 1) != 0) {
          widthPlacement = canvas.getWidth() / 2;
        }
        float photoPlacement = 0;
        // The vertical centre depends on "wallpaperPlacement". For a 2000-pixel canvas and a
        // 600-pixel frame, mode 2 gives 50 + 300 = 350, mode 3 gives 1320 − 300 = 1020, and any
        // other value gives 1720 − 300 = 1420.
        if(sharedPrefs.getInt("wallpaperPlacement", 2) == 2) {
          photoPlacement = canvas.getHeight() * 0.025F + emptyWatch.getHeight() / 2;
        }
        else if(sharedPrefs.getInt("wallpaperPlacement", 2) == 3) {
          photoPlacement = canvas.getHeight() * 0.66F - emptyWatch.getHeight() / 2;
        }
        else {
          photoPlacement = (canvas.getHeight() - canvas.getHeight() * 0.14F) - emptyWatch.getHeight() / 2;
        }
        // The face goes down first and the frame picture over it, so the frame's transparent
        // window shows the face.
        canvas.drawBitmap(palletBitmap, widthPlacement - palletBitmap.getWidth() / 2,
            photoPlacement - palletBitmap.getHeight() / 2, backgroundBitmapPaint);
        canvas.drawBitmap(emptyWatch, widthPlacement - emptyWatch.getWidth() / 2, photoPlacement - emptyWatch.getHeight() / 2, backgroundBitmapPaint);
      } catch (OutOfMemoryError e) {
        e.printStackTrace();
        // After running out of memory it rebuilds everything like resetEverything, but without
        // clearing the text caches. This call does not draw again.
        recycleAllBitmaps();
        setWidget(true);
        createWatchWidget();
        setWidget(false);
        setLiveWallpaper(true);
      }
      catch (Exception e){
        e.printStackTrace();
      }
    }
  }

  /**
   * Gives the widget bitmap at a size that suits the display. It is returned as is when the
   * display's smaller side is larger. Otherwise it is scaled down to a square of that side, so a
   * 1080×2340 display and a 1400-pixel bitmap give 1080. Null is returned when scaling fails.
   */
  public Bitmap getWidgetBitmap() {
    Display display = ((WindowManager) context.getSystemService
        (Context.WINDOW_SERVICE)).getDefaultDisplay();
    Point size = new Point();
    display.getSize(size);
    int width = size.x;
    int height = size.y;

    int screenSizeWidget = widgetBitmap.getWidth();

    if(smaller(width, height) > screenSizeWidget) {
      return widgetBitmap;
    }
    else {
      try {
        return Bitmap.createScaledBitmap(widgetBitmap, smaller(width, height), smaller(width, height), true);
      } catch (OutOfMemoryError e){
        e.printStackTrace();
      } catch (Exception e){
        e.printStackTrace();
      }
    }
    return null;
  }

  public void setupWidgetImage(int widgetPosition) {
    // Positions 0 to 7 pick a frame drawable. Any other value leaves emptyWatch as it was, which
    // is null before the first valid choice.
    switch (widgetPosition) {
      case 0:
        // Each case passes screenSize × 1.48 as the size, so a 450-pixel face asks for 666.
        emptyWatch = Utils.getBitmapFromResource(getResources(),
            R.drawable.widget_huawei, screenSize * 1.48F);
        break;
      case 1:
        emptyWatch = Utils.getBitmapFromResource(getResources(),
            R.drawable.widget_diesel, screenSize * 1.48F);
        break;
      case 2:
        emptyWatch = Utils.getBitmapFromResource(getResources(),
            R.drawable.widget_armani_2, screenSize * 1.48F);
        break;
      case 3:
        emptyWatch = Utils.getBitmapFromResource(getResources(),
            R.drawable.widget_armani_1, screenSize * 1.48F);
        break;
      case 4:
        emptyWatch = Utils.getBitmapFromResource(getResources(),
            R.drawable.widget_grayson, screenSize * 1.48F);
        break;
      case 5:
        emptyWatch = Utils.getBitmapFromResource(getResources(),
            R.drawable.widget_sophie, screenSize * 1.48F);
        break;
      case 6:
        emptyWatch = Utils.getBitmapFromResource(getResources(),
            R.drawable.widget_mavado, screenSize * 1.48F);
        break;
      case 7:
        emptyWatch = Utils.getBitmapFromResource(getResources(),
            R.drawable.widget_huawei_2, screenSize * 1.48F);
        break;

    }

  }

  /**
   * Returns null instead of throwing when the scaled copy cannot be made.
   */
  private Bitmap resizeBitmap(Bitmap bitmap, int newWidth, int newHeight) {
    try {
      return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    } catch (OutOfMemoryError e){
      e.printStackTrace();
    } catch (Exception e){
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Draws 12 lines at 30-degree steps from an inner radius out to the edge. The x value uses sin
   * and the y value uses −cos, so i = 0 points straight up.
   */
  private void drawTicks(Canvas canvas) {

    // Faces larger than 300 pixels get 50-pixel ticks and smaller faces 10-pixel ticks. At 450
    // pixels the ticks run from radius 175 to 225.
    float tickStartRadius = screenSize > 300 ? mCenterX - 50 : mCenterX - 10;

      for (int i = 0; i < 12; i++) {
        double rot = i * Math.PI * 2 / 12;
        float x1 = (float) Math.sin(rot) * tickStartRadius;
        float y1 = (float) -Math.cos(rot) * tickStartRadius;
        float x2 = (float) Math.sin(rot) * mCenterX;
        float y2 = (float) -Math.cos(rot) * mCenterX;
        // For i = 3 the angle is 90 degrees, so the line runs from (400, 225) to (450, 225) on a
        // 450-pixel face.
        canvas.drawLine(this.mCenterX + x1, this.mCenterY + y1, this.mCenterX + x2, this.mCenterY + y2, tickPaint);
      }
  }

  /**
   * Draws one frame onto the shared canvas. The Handler loop calls it every "updateTime" ms, and
   * widget setup calls it once.
   */
  public void onDraw() {
    if (Log.isLoggable(TAG, Log.VERBOSE)) {
      Log.v(TAG, "onDraw");
    }

    // The analog calendar and Time are set to the current moment before any layer reads them.
    long now = System.currentTimeMillis();
    analogCalendar.setTimeInMillis(now);
    time.setToNow();

    // A widget has no refresh loop, so every draw loads the weather, frame picture, colours and
    // time zones again.
    if(isWidget) {
      setWeather();
      setupWidgetImage(sharedPrefs.getInt("widgetImage", 0));
      setAmbientScreenColors();
      setTimeZones();
    }

    // Draw Clock Background and Hands
    if (drawClock) {
      if(isWatchfaceReady) {
        // drawBackground sets drawAmbient, and the dial and hand code later in this frame reads
        // it, so the background must be drawn first.
        drawBackground(canvas);

        // Complications
        if (drawComps())
          drawAllComplications(canvas);

        // Hands
        drawAnalog(canvas, time);
      }
    } else {
      // A black disc stands in for the face while scaleAllImages is replacing bitmaps.
      canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth() / 2, backgroundPaint);
    }

    // Clear out Canvas ends
    try {
      // DST_IN is applied last so hands, sparkles and rotated layers that reach past the round
      // outline are cleared.
      canvas.drawBitmap(canvasMaskBitmap, 0, 0, canvasMaskPaint);
    } catch (NullPointerException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Widget specific stuffs
    if(isWidget) {
      // A new bitmap 1.4 times the face size is made on every widget draw, for example 630 for a
      // 450-pixel face. getWidgetBitmap returns it.
      widgetBitmap = Bitmap.createBitmap((int)(screenSize * 1.4), (int)(screenSize * 1.4), Bitmap.Config.ARGB_8888);
      Canvas widgetCanvas = new Canvas(widgetBitmap);
      widgetCanvas.drawBitmap(palletBitmap, widgetCanvas.getWidth() / 2 - palletBitmap.getWidth() / 2,
          widgetCanvas.getHeight() / 2 - palletBitmap.getHeight() / 2, backgroundBitmapPaint);
      // The frame picture goes over the face, both centred in the widget bitmap.
      widgetCanvas.drawBitmap(emptyWatch, widgetCanvas.getWidth() / 2 - emptyWatch.getWidth() / 2,
          widgetCanvas.getHeight() / 2 - emptyWatch.getHeight() / 2, backgroundBitmapPaint);

    }


    // Preview image
    else if (!isLiveWallpaper) {
      if(imageView != null) {
        // The preview gets the same bitmap object that the canvas keeps drawing into.
        imageView.setImageBitmap(palletBitmap);
      }
    }

  }

  /**
   * Chosen per frame by drawBackground. It tells the dial code to use outline rings and to skip
   * the grey track of a ranged value.
   */
  private boolean drawAmbient;

  /**
   * Outline mode draws the ambient look only while "inAmbientMode" or "isAlwaysAmbient" is set.
   * Every other combination draws the full-colour background.
   */
  private void drawBackground(Canvas canvas) {
    if(sharedPrefs.getBoolean("inAmbientMode", false)) {
      if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE) {
        drawAmbient = true;
        backgroundAmbient(canvas);
      }
      else {
        drawAmbient = false;
        backgroundNonAmbient(canvas);
      }
    }
    else if(sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
      if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE) {
        drawAmbient = true;
        backgroundAmbient(canvas);
      }
      else {
        drawAmbient = false;
        backgroundNonAmbient(canvas);
      }
    }
    else {
      drawAmbient = false;
      backgroundNonAmbient(canvas);
    }
  }

  /**
   * Draws the outline look: a black disc, two rings and the ticks.
   */
  private void backgroundAmbient(Canvas canvas) {
    // Background ambient Inner Ring
    canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth() / 2, backgroundPaint);

    // The paint's colour is white, but its MULTIPLY filter turns the rings into the ambient
    // colour.
    ambientColorTintPaint.setStyle(Paint.Style.STROKE);
    ambientColorTintPaint.setColor(context.getResources().getColor(R.color.white));
    // Ring radii are 17.4% and 35.8% of the width, which is 78.2 and 161.1 on a 450-pixel face.
    canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth() * 0.1738006F , ambientColorTintPaint);
    canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth() * 0.35803598F , ambientColorTintPaint);

    drawTicks(canvas);
  }

  /**
   * Adds the step and resets to 0 once the sum reaches 360, instead of taking the remainder. With
   * a step of 2 the angle runs 0, 2, …, 358, 0, and with a step of 4, 358 goes straight to 0.
   */
  private void setBackgroundRotateDegree(int degree) {
    backgroundRotateDegree = backgroundRotateDegree + degree;
    if(backgroundRotateDegree >= 360) backgroundRotateDegree = 0;
  }
  /**
   * Turns the opposite way to the outer layer and resets to 0 at −360 or below.
   */
  private void setBackgroundCenterRotateDegree(int degree) {
    backgroundCenterRotateDegree = backgroundCenterRotateDegree - degree;
    if(backgroundCenterRotateDegree <= -360) backgroundCenterRotateDegree = 0;
  }

  /**
   * Picks a random multiple of multipleOf from 0 up to max. For (360, 30), nextInt(12) × 30 gives
   * 0 to 330. A result of 0 is replaced by a random value of 0, 1 or 2.
   */
  public int randomMultiple(int max, int multipleOf) {
    int init = random.nextInt((max + 1) / multipleOf) * multipleOf;
    if(init == 0) {
      init = random.nextInt(3);
    }
    return init;
  }

  /**
   * Draws layers from the back: the outer background, the counter-rotating centre, large white
   * diamonds, black diamonds, small bottom diamonds, small white diamonds, the top layer, the
   * numbers and then any sparkles.
   */
  private void backgroundNonAmbient(Canvas canvas) {
    // Background Inner Ring
    if (!sharedPrefs.getBoolean("inAmbientMode", false) && sharedPrefs.getBoolean("isAnimated", false)
        && !isWidget && !sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
      // Moves the angle on every frame. At speed 2 and a 30 ms update the outer layer turns about
      // 67 degrees per second, and the centre turns speed + 3 degrees per frame the other way.
      setBackgroundRotateDegree(sharedPrefs.getInt("animationSpeed", 2));
      canvas.save();
      // Rotation about the centre is wrapped in save and restore so that later layers are drawn
      // upright.
      canvas.rotate(backgroundRotateDegree, mCenterX, mCenterY);
      canvas.drawBitmap(backgroundBitmap, 0, 0, background1ColorTintPaint);
      canvas.restore();

      setBackgroundCenterRotateDegree(sharedPrefs.getInt("animationSpeed", 2) + 3);
      canvas.save();
      canvas.rotate(backgroundCenterRotateDegree, mCenterX, mCenterY);
      canvas.drawBitmap(background2Bitmap, canvas.getWidth() / 2 - background2Bitmap.getWidth() / 2,
          canvas.getHeight() / 2 - background2Bitmap.getHeight() / 2, backgroundBitmapPaint);
      canvas.restore();
    }
    else {
      // When not animating, the layers are drawn at their last angles, so the face stops where it
      // was.
      canvas.save();
      canvas.rotate(backgroundRotateDegree, mCenterX, mCenterY);
      canvas.drawBitmap(backgroundBitmap, 0, 0, background1ColorTintPaint);
      canvas.restore();

      canvas.save();
      canvas.rotate(backgroundCenterRotateDegree, mCenterX, mCenterY);

      canvas.drawBitmap(background2Bitmap, canvas.getWidth() / 2 - background2Bitmap.getWidth() / 2,
          canvas.getHeight() / 2 - background2Bitmap.getHeight() / 2, backgroundBitmapPaint);
      canvas.restore();
    }

      // Rest
    canvas.drawBitmap(whiteDiamondsLargeBitmap, canvas.getWidth() / 2 - whiteDiamondsLargeBitmap.getWidth() / 2,
        canvas.getHeight() / 2 - whiteDiamondsLargeBitmap.getHeight() / 2, highlight1ColorTintPaint);

    // The black diamonds and the small bottom diamonds use the unfiltered paint, so they keep
    // their own colours under every theme.
    canvas.drawBitmap(blackDiamondsBitmap, canvas.getWidth() / 2 - blackDiamondsBitmap.getWidth() / 2,
        canvas.getHeight() / 2 - blackDiamondsBitmap.getHeight() / 2, backgroundBitmapPaint);
    canvas.drawBitmap(whiteDiamondsSmallBottomBitmap, canvas.getWidth() / 2 - whiteDiamondsSmallBottomBitmap.getWidth() / 2,
        canvas.getHeight() / 2 - whiteDiamondsSmallBottomBitmap.getHeight() / 2, backgroundBitmapPaint);
    canvas.drawBitmap(whiteDiamondsSmallBitmap, canvas.getWidth() / 2 - whiteDiamondsSmallBitmap.getWidth() / 2,
        canvas.getHeight() / 2 - whiteDiamondsSmallBitmap.getHeight() / 2, highlight2ColorTintPaint);
    canvas.drawBitmap(backgroundTopBitmap, canvas.getWidth() / 2 - backgroundTopBitmap.getWidth() / 2,
        canvas.getHeight() / 2 - backgroundTopBitmap.getHeight() / 2, background2ColorTintPaint);

    // Numbers
    drawNumbers(canvas);

    // Sparkles appear only when a tilt triggered a reflection, outside ambient mode and not on a
    // widget.
    if(displayReflection && !sharedPrefs.getBoolean("inAmbientMode", false) && !isWidget) {
      // Math.random() is called again for each test, so sparkles1 has a chance of 1/2, sparkles2
      // of 1/4 and sparkles3 of 1/4.
      if (Math.random() < 0.5) {
        canvas.save();
        canvas.rotate(randomMultiple(360,30), mCenterX, mCenterY);
        canvas.drawBitmap(sparkles1Bitmap, mCenterX - sparkles1Bitmap.getWidth() / 2,
            mCenterY - sparkles1Bitmap.getHeight() / 2, backgroundBitmapPaint);
        canvas.restore();
      } else if (Math.random() < 0.5) {
        canvas.save();
        canvas.rotate(randomMultiple(360,30), mCenterX, mCenterY);
        canvas.drawBitmap(sparkles2Bitmap, mCenterX - sparkles2Bitmap.getWidth() / 2,
            mCenterY - sparkles2Bitmap.getHeight() / 2, backgroundBitmapPaint);
        canvas.restore();
      } else {
        canvas.save();
        canvas.rotate(randomMultiple(360,30), mCenterX, mCenterY);
        canvas.drawBitmap(sparkles3Bitmap, mCenterX - sparkles3Bitmap.getWidth() / 2,
            mCenterY - sparkles3Bitmap.getHeight() / 2, backgroundBitmapPaint);
        canvas.restore();
      }
    }

    // A second, general sparkle layer is added at any whole-degree angle from 0 to 359.
    if(displayReflection && !sharedPrefs.getBoolean("inAmbientMode", false) && !isWidget) {
      canvas.save();
      canvas.rotate(random.nextInt(360), mCenterX, mCenterY);
      canvas.drawBitmap(sparklesBitmap, mCenterX - sparklesBitmap.getWidth() / 2,
          mCenterY - sparklesBitmap.getHeight() / 2, backgroundBitmapPaint);


      canvas.restore();
    }

    // Cleared on every call, so the sparkles last a single frame until the next tilt trigger.
    displayReflection = false;
  }

  /**
   * Fits the bitmap inside a square of maxImageSize and keeps its aspect ratio. A 200×100 icon
   * fitted to 80 gets ratio 0.4 and becomes 80×40. When scaling throws, the original bitmap is
   * returned.
   */
  public Bitmap scaleBitmap(Bitmap bitmap, float maxImageSize, boolean filter) {
    try {
      float ratio = Math.min(
          maxImageSize / bitmap.getWidth(),
          maxImageSize / bitmap.getHeight());
      int width = Math.round(ratio * bitmap.getWidth());
      int height = Math.round(ratio * bitmap.getHeight());

      return Bitmap.createScaledBitmap(bitmap, width,
          height, filter);
    } catch (NullPointerException e){
      e.printStackTrace();
    } catch (Exception e){
      e.printStackTrace();
    }
    return bitmap;
  }

  /**
   * In the ambient look it draws a black disc with a ring of radius 0.45 times the dial-base
   * width, and leaves the shared paint as a white stroke. Otherwise it stacks the base, diamond
   * and top bitmaps, centred on the dial.
   */
  private void drawCompBackground(int id, Canvas canvas) {
    if(drawAmbient) {
      ambientColorTintPaint.setStyle(Paint.Style.FILL);
      ambientColorTintPaint.setColor(context.getResources().getColor(R.color.black));
      canvas.drawCircle(compXCenterArray.get(id), compYCenterArray.get(id), compBottomBitmap.getWidth() * 0.45F , ambientColorTintPaint);
      // The style and colour are set back so later ring drawing in backgroundAmbient and elsewhere
      // gets the stroke it expects.
      ambientColorTintPaint.setStyle(Paint.Style.STROKE);
      ambientColorTintPaint.setColor(context.getResources().getColor(R.color.white));
      canvas.drawCircle(compXCenterArray.get(id), compYCenterArray.get(id), compBottomBitmap.getWidth() * 0.45F , ambientColorTintPaint);
    }
    else {
      canvas.drawBitmap(compBottomBitmap, compXCenterArray.get(id) - compBottomBitmap.getWidth() / 2,
          compYCenterArray.get(id) - compBottomBitmap.getHeight() / 2, backgroundPaint);
      canvas.drawBitmap(compDiamondsBitmap, compXCenterArray.get(id) - compDiamondsBitmap.getWidth() / 2,
          compYCenterArray.get(id) - compDiamondsBitmap.getHeight() / 2, highlight1ColorTintPaint);
      canvas.drawBitmap(compTopBitmap, compXCenterArray.get(id) - compTopBitmap.getWidth() / 2,
          compYCenterArray.get(id) - compTopBitmap.getHeight() / 2, background2ColorTintPaint);

    }
  }


  /**
   * Draws one slot. Each slot shows either built-in content (time, steps, date, weather,
   * batteries) or a third-party complication read from a "COMPLICATION_*_DATA" preference, chosen
   * by its "isThirdPartyComp*" switch.
   */
  private void drawComplications(int id, Canvas canvas) {
    float compWidth = compWidthArray.get(id);
    float compHeight = compHeightArray.get(id);
    float compX = compXCenterArray.get(id);
    float compY = compYCenterArray.get(id);
    Bitmap icon = null;

    switch (id) {
      case COMPLICATION_DIGITAL:
        if (!sharedPrefs.getBoolean("isThirdPartyCompDigital", false)) {
          // The dial base is drawn when at least one of the two built-in items is on. With both
          // off, the slot stays empty.
          if (sharedPrefs.getBoolean("isDigitalSwitch", true) || sharedPrefs.getBoolean("isStepSwitch", false)){
            drawCompBackground(id, canvas);
          }

          // Time and steps together: the time is in the upper half, the seconds and AM/PM flank
          // the centre line, and the step count with its icon sits below.
          if(sharedPrefs.getBoolean("isDigitalSwitch", true) && sharedPrefs.getBoolean("isStepSwitch", false)){
            long now = System.currentTimeMillis();
            digitalCalendar.setTimeInMillis(now);
            mDate.setTime(now);

            String secondsText = formatTwoDigitNumber(digitalCalendar.get(Calendar.SECOND));
            // In 24-hour mode the hour is zero-padded from HOUR_OF_DAY, for example "07". In
            // 12-hour mode it is not padded and hour 0 shows as 12, so 00:05 reads "12:05" and
            // 13:05 reads "1:05".
            String digitalText = sharedPrefs.getBoolean("isArmyTimeSwitch", false) ? formatTwoDigitNumber(digitalCalendar.get(Calendar.HOUR_OF_DAY)) : String.valueOf(digitalCalendar.get(Calendar.HOUR) == 0 ? 12 : digitalCalendar.get(Calendar.HOUR)); // Hours
            digitalText += DIGITAL_COLON_STRING;
            digitalText += formatTwoDigitNumber(digitalCalendar.get(Calendar.MINUTE)); // Minutes

            // The size is reset to base 19 and the text shrunk to 80% of the dial width only when
            // the time text changes, about once a minute.
            if(!digitalText.equals(tempDigital)) {
              resetTextPaint(digitalHourPaint, 19);
              resizePaintTextSize(digitalText, compWidth * 0.8F, digitalHourPaint);
              tempDigital = digitalText;
            }

            canvas.drawText(digitalText, compX, compY - digitalHourPaint.getTextSize() * 0.600F, digitalHourPaint);
            if (!sharedPrefs.getBoolean("inAmbientMode", false) && !isWidget) {
              // Seconds sit left of centre and AM/PM right of centre, each moved by 0.75 of its
              // own text width. Seconds are hidden in ambient mode and on widgets.
              canvas.drawText(secondsText, compX - digitalSecondsPaint.measureText(secondsText) * 0.75F, compY + digitalSecondsPaint.getTextSize() * 0.1F, digitalSecondsPaint);
            }

            if (!sharedPrefs.getBoolean("isArmyTimeSwitch", false)) {
              canvas.drawText(getAmPmString(digitalCalendar.get(Calendar.AM_PM)), compX + digitalAmPmPaint.measureText(getAmPmString(digitalCalendar.get(Calendar.AM_PM))) * 0.75F, compY + digitalAmPmPaint.getTextSize() * 0.1F, digitalAmPmPaint);
            }

            // Step Counter
            stepsTotal = sharedPrefs.getInt("stepsTotal", 0);
            // Grouped by the default locale, so 12345 becomes "12,345" in US English.
            steps = NumberFormat.getNumberInstance(Locale.getDefault()).format(stepsTotal);

            if(!steps.equals(tempSteps)) {
              resetTextPaint(stepTextPaint, 16);
              // The step text has to fit the dial width minus the icon width, because both share
              // one line.
              resizePaintTextSize(steps, compWidthArray.get(COMPLICATION_DIGITAL) - stepCounterBitmap.getWidth(), stepTextPaint);
              tempSteps = steps;
            }

            // The text centre moves right by 0.52 icon widths and the icon ends 0.52 widths left
            // of the text's left edge. With a 20-pixel icon and 40-pixel text the pair spans compX
            // − 30.4 to compX + 30.4 with a 0.8-pixel gap.
            canvas.drawText(steps, compXCenterArray.get(id) + stepCounterBitmap.getWidth() * 0.52F, compYCenterArray.get(id) + stepTextPaint.getTextSize() * 1.2F, stepTextPaint);
            canvas.drawBitmap(stepCounterBitmap, compXCenterArray.get(id) - stepTextPaint.measureText(steps) / 2 - stepCounterBitmap.getWidth() * 0.52F, compYCenterArray.get(id) + stepCounterBitmap.getHeight() * 0.15F, weatherBitmapPaint);
          }

          else if (sharedPrefs.getBoolean("isDigitalSwitch", true) && !sharedPrefs.getBoolean("isStepSwitch", false)){

            long now = System.currentTimeMillis();
            digitalCalendar.setTimeInMillis(now);
            mDate.setTime(now);

            String secondsText = formatTwoDigitNumber(digitalCalendar.get(Calendar.SECOND));
            String digitalText = sharedPrefs.getBoolean("isArmyTimeSwitch", false) ? formatTwoDigitNumber(digitalCalendar.get(Calendar.HOUR_OF_DAY)) : String.valueOf(digitalCalendar.get(Calendar.HOUR) == 0 ? 12 : digitalCalendar.get(Calendar.HOUR)); // Hours
            digitalText += DIGITAL_COLON_STRING;
            digitalText += formatTwoDigitNumber(digitalCalendar.get(Calendar.MINUTE)); // Minutes

            if(!digitalText.equals(tempDigital)) {
              // Alone, the time uses a larger base of 30 fitted to the full dial width, with
              // seconds above it and AM/PM below.
              resetTextPaint(digitalHourPaint, 30);
              resizePaintTextSize(digitalText, compWidth, digitalHourPaint);
              tempDigital = digitalText;
            }

            canvas.drawText(digitalText, compX, compY + digitalHourPaint.getTextSize() * 0.36F, digitalHourPaint);
            if (!sharedPrefs.getBoolean("inAmbientMode", false) && !isWidget) {
              canvas.drawText(secondsText, compX, compY - digitalSecondsPaint.getTextSize() * 0.8F, digitalSecondsPaint);
            }

            if (!sharedPrefs.getBoolean("isArmyTimeSwitch", false)) {
              canvas.drawText(getAmPmString(digitalCalendar.get(Calendar.AM_PM)), compX, compY + digitalAmPmPaint.getTextSize() * 1.8F, digitalAmPmPaint);
            }
          }

          else if (!sharedPrefs.getBoolean("isDigitalSwitch", true) && sharedPrefs.getBoolean("isStepSwitch", false))
          {
            // Step Counter
            stepsTotal = sharedPrefs.getInt("stepsTotal", 0);
            // Steps alone: the icon sits above the centre and the count below it, fitted from base
            // 18.
            steps = NumberFormat.getNumberInstance(Locale.getDefault()).format(stepsTotal);

            if(!steps.equals(tempSteps)) {
              resetTextPaint(stepTextPaint, 18);
              resizePaintTextSize(steps, compWidth, stepTextPaint);
              tempSteps = steps;
            }

            canvas.drawText(steps, compX, compY + stepTextPaint.getTextSize() * 1.100F, stepTextPaint);
            canvas.drawBitmap(stepCounterBitmap, compX - stepCounterBitmap.getWidth() / 2, compY - stepCounterBitmap.getHeight() * 1.1F, weatherBitmapPaint);
          }
        }
        else {
          // Third party complication data
          String compData = sharedPrefs.getString("COMPLICATION_DIGITAL_DATA", "");
          // The stored text holds "_"-separated fields: [0] icon flag, [1] main text or image
          // marker, [2] second text or size flag, [3] value, [4] minimum, [5] maximum and [6]
          // long-text flag. With fewer than 7 fields nothing is drawn, and extra fields are
          // ignored.
          boolean isIconExist = false;
          boolean textIsLong = false;
          float progressValue = -1;
          float maxValue = -1;
          // type holds the main text or the image type marker, data the second text or image size flag
          String type = "";
          String data = "";

          if (!compData.isEmpty()) {
            String[] compValues = compData.split("_");

            // Check if the complication has necessary values
            if (compValues.length >= 7) {
              // parseBoolean accepts "true" in any letter case. Any other text counts as false.
              isIconExist = Boolean.parseBoolean(compValues[0]);

              textIsLong = Boolean.parseBoolean(compValues[6]);

              type = compValues[1];
              data = compValues[2];

              float tempProgressValue;
              float tempMaxValue;
              float tempMinValue;
              // A non-numeric entry in fields 3 to 5, as from a shifted text, leaves no ranged value.
              try {
                tempProgressValue = Float.parseFloat(compValues[3]);
                tempMinValue = Float.parseFloat(compValues[4]);
                tempMaxValue = Float.parseFloat(compValues[5]);
              } catch (NumberFormatException e) {
                tempProgressValue = tempMinValue = tempMaxValue = -1;
              }
              // Without a minimum, the value and maximum are used as sent.
              progressValue = tempProgressValue;
              maxValue = tempMaxValue;

              // Shift the range so that it starts at zero
              if (tempMinValue != -1) {
                // A minimum of -1 means none was sent, and value and maximum are then used as is.
                // Min -20 with max 80 gives a span of 100. Min 10 with max 60 gives a span of 50,
                // and a value of 35 there becomes 25.
                if (tempMinValue < 0) {
                  // A minimum of exactly −1 cannot be told apart from "none sent", so it is
                  // treated as absent.
                  maxValue = tempMaxValue + (tempMinValue * -1);
                  progressValue = tempProgressValue + (tempMinValue * -1);
                } else {
                  maxValue = tempMaxValue - tempMinValue;
                  progressValue = tempProgressValue - tempMinValue;
                }
              }
            }
          }

          Bitmap compIcon = null;
          // The icon file is decoded from storage on every frame for as long as the flag is set.
          if (isIconExist) {
            compIcon = getIcon(id);
          }

          // Branches are tested in order: small image, icon, long text, ranged value, then plain
          // text. Both image kinds need the icon file to load. Otherwise the later branches handle
          // the entry as text.
          if (type.equals("TYPE-SMALL-IMAGE") && compIcon != null) {
            drawCompBackground(id, canvas);
            if (compIcon != null) {
              float smallImageWidth = screenWidth * 0.22280571F;

              // Flag "1" uses the full small-image size of 22.3% of the width, about 100 pixels at
              // 450. Any other flag uses 75% of that, about 75 pixels.
              Bitmap mIcon =  data.equals("1") ? scaleBitmap(compIcon, smallImageWidth, true) : scaleBitmap(compIcon, smallImageWidth * 0.75F, true);
              // The grey paint is used both for the outline ambient look and for grayscale ambient
              // mode.
              if(drawAmbient || (sharedPrefs.getBoolean("inAmbientMode", false) && sharedPrefs.getInt("screenMode", OUTLINE_MODE) == GRAYSCALE_MODE)) {
                canvas.drawBitmap(mIcon, compX - mIcon.getWidth() / 2, compY - mIcon.getHeight() / 2, shortcutBWPaint);
              }
              else {
                canvas.drawBitmap(mIcon, compX - mIcon.getWidth() / 2, compY - mIcon.getHeight() / 2, shortcutPaint);
              }
            }
          } else if (type.equals("TYPE-ICON") && compIcon != null) {
            drawCompBackground(id, canvas);
            if (compIcon != null) {
              // The icon is fitted to 1.75 times the dial height, about 62.6 pixels on a 450-pixel
              // face.
              Bitmap mIcon = scaleBitmap(compIcon, compHeight * 1.75F, true);
              canvas.drawBitmap(mIcon, compX - mIcon.getWidth() / 2, compY - mIcon.getHeight() / 2, weatherBitmapPaint);
            }
          } else if (textIsLong) {
            if (type.length() >= 1) {
              drawCompBackground(id, canvas);

              // splitLongText always returns three entries for non-empty text, so get(1) and get(2)
              // cannot go out of range here.
              ArrayList<String> tempLong = splitLongText(type);
              // splitLongText wraps words into lines of about nine characters. Each line shrinks
              // the shared paint in turn, so all lines end at the size of the widest one.
              complicationLongTextPaint.setTextAlign(Paint.Align.CENTER);
              if (compIcon != null) {
                compIcon = scaleBitmap(compIcon, compHeight * 0.8F, true);
                // With an icon, at most two text lines fit below it, and a third line is not
                // drawn.
                canvas.drawBitmap(compIcon, compX - compIcon.getWidth() / 2, compY - compIcon.getHeight() * 1.4F, watchBitmapPaint);

                // This reference test works because empty entries are the same "" literal that
                // splitLongText adds. Non-empty lines are built by StringBuilder and never compare
                // equal to it.
                if (tempLong.get(1) != "") {
                  resetTextPaint(complicationLongTextPaint, 16);
                  resizePaintTextSize(tempLong.get(0), compWidth, complicationLongTextPaint);
                  resizePaintTextSize(tempLong.get(1), compWidth, complicationLongTextPaint);

                  canvas.drawText(tempLong.get(0), compX, compY + complicationLongTextPaint.getTextSize() * 0.4F, complicationLongTextPaint);
                  canvas.drawText(tempLong.get(1), compX, compY + complicationLongTextPaint.getTextSize() * 1.4F, complicationLongTextPaint);
                } else {
                  resetTextPaint(complicationLongTextPaint, 16);
                  resizePaintTextSize(tempLong.get(0), compWidth, complicationLongTextPaint);
                  canvas.drawText(tempLong.get(0), compX, compY + complicationLongTextPaint.getTextSize() * 0.350F, complicationLongTextPaint);
                }
              } else {
                // Without an icon the block is centred vertically. Three lines sit at −0.7, +0.35
                // and +1.4 text heights, and two lines at −0.3 and +0.9.
                if (tempLong.get(2) != "") {
                  resetTextPaint(complicationLongTextPaint, 16);
                  resizePaintTextSize(tempLong.get(0), compWidth, complicationLongTextPaint);
                  resizePaintTextSize(tempLong.get(1), compWidth, complicationLongTextPaint);
                  resizePaintTextSize(tempLong.get(2), compWidth, complicationLongTextPaint);

                  canvas.drawText(tempLong.get(0), compX, compY - complicationLongTextPaint.getTextSize() * 0.7F, complicationLongTextPaint);
                  canvas.drawText(tempLong.get(1), compX, compY + complicationLongTextPaint.getTextSize() * 0.35F, complicationLongTextPaint);
                  canvas.drawText(tempLong.get(2), compX, compY + complicationLongTextPaint.getTextSize() * 1.4F, complicationLongTextPaint);

                } else if (tempLong.get(1) != "") {
                  resetTextPaint(complicationLongTextPaint, 16);
                  resizePaintTextSize(tempLong.get(0), compWidth, complicationLongTextPaint);
                  resizePaintTextSize(tempLong.get(1), compWidth, complicationLongTextPaint);

                  canvas.drawText(tempLong.get(0), compX, compY - complicationLongTextPaint.getTextSize() * 0.3F, complicationLongTextPaint);
                  canvas.drawText(tempLong.get(1), compX, compY + complicationLongTextPaint.getTextSize() * 0.9F, complicationLongTextPaint);
                } else {
                  resetTextPaint(complicationLongTextPaint, 16);
                  resizePaintTextSize(tempLong.get(0), compWidth, complicationLongTextPaint);
                  canvas.drawText(tempLong.get(0), compX, compY + complicationLongTextPaint.getTextSize() * 0.350F, complicationLongTextPaint);
                }
              }
            }
          } else if (progressValue != -1) {
            drawCompBackground(id, canvas);

              if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Part of the 340 degree arc covered by the value
                float degree = (340f / maxValue) * progressValue;
                // The grey track is skipped in the ambient look, so only the value arc shows.
                if(!drawAmbient) {
                  canvas.drawArc(compX - compWidth * 0.45F, compY - compWidth * 0.45F, compX + compWidth * 0.45F, compY + compWidth * 0.45F, -80, 340, false, compRangedValue1Paint);
                }
                // The arc starts at −80 degrees, which is 10 degrees clockwise from 12 o'clock,
                // and a full 340-degree sweep leaves a 20-degree gap at the top. With a maximum of
                // 100 and a value of 25, the sweep is 85 degrees.
                canvas.drawArc(compX - compWidth * 0.45F, compY - compWidth * 0.45F, compX + compWidth * 0.45F, compY + compWidth * 0.45F, -80, degree, false, compRangedValue2Paint);

              }
            // The icon file is decoded a second time for this branch.
            if(isIconExist) {
              icon = getIcon(id);
            }
            if (icon != null) {
              icon = scaleBitmap(icon, compHeight * 0.8F, true);

              // With an icon, the icon goes above the centre and the main text below it, fitted to
              // half the dial width. The second text is not shown in this case.
              canvas.drawBitmap(icon, compX - icon.getWidth() / 2, compY - icon.getHeight() * 1.1F, watchBitmapPaint);

              resetTextPaint(complicationTextPaint, 20);
              resizePaintTextSize(type, compWidth * 0.5F, complicationTextPaint);
              canvas.drawText(type, compX, compY + complicationTextPaint.getTextSize() * 1.00F, complicationTextPaint);
            } else {
              // Without an icon the two texts stack inside the arc, each fitted from base 18 to
              // half the dial width.
              resetTextPaint(complicationTextPaint, 18);
              resizePaintTextSize(type, compWidth * 0.5F, complicationTextPaint);
              canvas.drawText(type, compX, compY - complicationTextPaint.getTextSize() * 0.300F, complicationTextPaint);

              resetTextPaint(complicationTextPaint, 18);
              resizePaintTextSize(data, compWidth * 0.5F, complicationTextPaint);
              canvas.drawText(data, compX, compY + complicationTextPaint.getTextSize() * 0.900F, complicationTextPaint);

            }

          }

          else if (type.length() >= 1) {
            // Plain text uses the full dial width, because no arc takes up room.
            drawCompBackground(id, canvas);

            if (compIcon != null) {
              compIcon = scaleBitmap(compIcon, compHeight, true);
              canvas.drawBitmap(compIcon, compX - compIcon.getWidth() / 2, compY - compIcon.getHeight() * 1.1F, watchBitmapPaint);

              resetTextPaint(complicationTextPaint, 20);
              resizePaintTextSize(type, compWidth, complicationTextPaint);
              canvas.drawText(type, compX, compY + complicationTextPaint.getTextSize() * 1.000F, complicationTextPaint);
            } else {
              resetTextPaint(complicationTextPaint, 18);

              resizePaintTextSize(type, compWidth, complicationTextPaint);
              canvas.drawText(type, compX, compY - complicationTextPaint.getTextSize() * 0.3F, complicationTextPaint);

              resetTextPaint(complicationTextPaint, 18);
              resizePaintTextSize(data, compWidth, complicationTextPaint);
              canvas.drawText(data, compX, compY + complicationTextPaint.getTextSize() * 0.9F, complicationTextPaint);
            }
          }
        }
        break;
      case COMPLICATION_DATE:
        // Built-in date and weather content, switched by "isDateSwitch" (on by default) and
        // "isWeatherSwitch" (off by default).
        if (!sharedPrefs.getBoolean("isThirdPartyCompDate", false)) {
          if (sharedPrefs.getBoolean("isDateSwitch", true) || sharedPrefs.getBoolean("isWeatherSwitch", false)){
            drawCompBackground(id, canvas);
          }

          if(sharedPrefs.getBoolean("isDateSwitch", true) && sharedPrefs.getBoolean("isWeatherSwitch", false))
          {
            // Temperature and icon form one pair above the centre, using the same side-by-side
            // offsets as the step counter, and the two date lines sit below.
            canvas.drawText(currentTemp, compXCenterArray.get(id) + weatherIconBitmap.getWidth() * 0.520F, compYCenterArray.get(id) - weatherTextPaint.getTextSize() * 0.560F, weatherTextPaint);
            canvas.drawBitmap(weatherIconBitmap, compXCenterArray.get(id) - weatherTextPaint.measureText(currentTemp) / 2 - weatherIconBitmap.getWidth() * 0.550F, compYCenterArray.get(id) - weatherIconBitmap.getHeight() * 1.3F, weatherBitmapPaint);
            // Loads the date lines again on every frame. Only a change in their text triggers a
            // new measurement.
            setDateStrings();

            // The size goes back to the base once when either line changes, so shrinking starts
            // from the base and not from the last fitted size.
            if(!dateString1.equals(tempDate1) || !dateString2.equals(tempDate2)) {
              resetTextPaint(datePaint, 16);
            }

            if(!dateString1.equals(tempDate1)) {
              resizePaintTextSize(dateString1, compWidth, datePaint);
              tempDate1 = dateString1;
            }
            if(!dateString2.equals(tempDate2)) {
              resizePaintTextSize(dateString2, compWidth, datePaint);
              tempDate2 = dateString2;
            }

            canvas.drawText(dateString1, compX, compY + datePaint.getTextSize() * 0.4F, datePaint);
            canvas.drawText(dateString2, compX, compY + datePaint.getTextSize() * 1.3F, datePaint);
          }
          else if (sharedPrefs.getBoolean("isDateSwitch", true) && !sharedPrefs.getBoolean("isWeatherSwitch", false)) {
            setDateStrings();

            if(!dateString1.equals(tempDate1) || !dateString2.equals(tempDate2)) {
              resetTextPaint(datePaint, 18);
            }

            if(!dateString1.equals(tempDate1)) {
              resizePaintTextSize(dateString1, compWidth, datePaint);
              tempDate1 = dateString1;
            }
            if(!dateString2.equals(tempDate2)) {
              resizePaintTextSize(dateString2, compWidth, datePaint);
              tempDate2 = dateString2;
            }

            // Alone, the date lines sit just above and below the centre, fitted from base 18.
            canvas.drawText(dateString1, compX, compY - datePaint.getTextSize() * 0.300F, datePaint);
            canvas.drawText(dateString2, compX, compY + datePaint.getTextSize() * 0.800F, datePaint);
          }

          else if (!sharedPrefs.getBoolean("isDateSwitch", true) && sharedPrefs.getBoolean("isWeatherSwitch", false)) {
            // Weather alone: the icon sits above the centre and the temperature below it.
            canvas.drawText(currentTemp, compX, compY + weatherTextPaint.getTextSize() * 1.100F, weatherTextPaint);
            canvas.drawBitmap(weatherIconBitmap,  compX - weatherIconBitmap.getWidth() / 2,  compY - weatherIconBitmap.getHeight() * 1.1F, weatherBitmapPaint);
          }
        } else {
          // Third party complication data
          String compData = sharedPrefs.getString("COMPLICATION_DATE_DATA", "");
          boolean isIconExist = false;
          boolean textIsLong = false;
          float progressValue = -1;
          float maxValue = -1;
          // type holds the main text or the image type marker, data the second text or image size flag
          String type = "";
          String data = "";

          if (!compData.isEmpty()) {
            // Uses the same field layout as the digital slot. A "_" inside the text moves the
            // later fields along.
            String[] compValues = compData.split("_");

            // Check if the complication has necessary values
            if (compValues.length >= 7) {
              isIconExist = Boolean.parseBoolean(compValues[0]);

              textIsLong = Boolean.parseBoolean(compValues[6]);

              type = compValues[1];
              data = compValues[2];

              float tempProgressValue;
              float tempMaxValue;
              float tempMinValue;
              try {
                tempProgressValue = Float.parseFloat(compValues[3]);
                tempMinValue = Float.parseFloat(compValues[4]);
                tempMaxValue = Float.parseFloat(compValues[5]);
              } catch (NumberFormatException e) {
                // A field that is not a number turns off the ranged branch for this entry by
                // giving all three values −1.
                tempProgressValue = tempMinValue = tempMaxValue = -1;
              }
              progressValue = tempProgressValue;
              maxValue = tempMaxValue;

              // Shift the range so that it starts at zero
              if (tempMinValue != -1) {
                // Shifts the range to start at zero, as in the digital slot. A negative minimum is
                // added, and a positive one is taken away.
                if (tempMinValue < 0) {
                  maxValue = tempMaxValue + (tempMinValue * -1);
                  progressValue = tempProgressValue + (tempMinValue * -1);
                } else {
                  maxValue = tempMaxValue - tempMinValue;
                  progressValue = tempProgressValue - tempMinValue;
                }
              }
            }
          }

          Bitmap compIcon = null;
          if (isIconExist) {
            compIcon = getIcon(id);
          }

          // Branches are tested in the same order as in the digital slot, and the same placement
          // fractions are reused here.
          if (type.equals("TYPE-SMALL-IMAGE") && compIcon != null) {
            drawCompBackground(id, canvas);
            if (compIcon != null) {
              float smallImageWidth = screenWidth * 0.22280571F;

              Bitmap mIcon =  data.equals("1") ? scaleBitmap(compIcon, smallImageWidth, true) : scaleBitmap(compIcon, smallImageWidth * 0.75F, true);
              if(drawAmbient || (sharedPrefs.getBoolean("inAmbientMode", false) && sharedPrefs.getInt("screenMode", OUTLINE_MODE) == GRAYSCALE_MODE)) {
                canvas.drawBitmap(mIcon, compX - mIcon.getWidth() / 2, compY - mIcon.getHeight() / 2, shortcutBWPaint);
              }
              else {
                canvas.drawBitmap(mIcon, compX - mIcon.getWidth() / 2, compY - mIcon.getHeight() / 2, shortcutPaint);
              }
            }
          } else if (type.equals("TYPE-ICON") && compIcon != null) {
            drawCompBackground(id, canvas);
            if (compIcon != null) {
              Bitmap mIcon = scaleBitmap(compIcon, compHeight * 1.75F, true);
              canvas.drawBitmap(mIcon, compX - mIcon.getWidth() / 2, compY - mIcon.getHeight() / 2, weatherBitmapPaint);
            }
          } else if (textIsLong) {
            if (type.length() >= 1) {
              drawCompBackground(id, canvas);

              ArrayList<String> tempLong = splitLongText(type);
              complicationLongTextPaint.setTextAlign(Paint.Align.CENTER);
              if (compIcon != null) {
                compIcon = scaleBitmap(compIcon, compHeight * 0.8F, true);
                canvas.drawBitmap(compIcon, compX - compIcon.getWidth() / 2, compY - compIcon.getHeight() * 1.4F, watchBitmapPaint);

                if (tempLong.get(1) != "") {
                  resetTextPaint(complicationLongTextPaint, 16);
                  resizePaintTextSize(tempLong.get(0), compWidth, complicationLongTextPaint);
                  resizePaintTextSize(tempLong.get(1), compWidth, complicationLongTextPaint);

                  canvas.drawText(tempLong.get(0), compX, compY + complicationLongTextPaint.getTextSize() * 0.4F, complicationLongTextPaint);
                  canvas.drawText(tempLong.get(1), compX, compY + complicationLongTextPaint.getTextSize() * 1.4F, complicationLongTextPaint);
                } else {
                  resetTextPaint(complicationLongTextPaint, 16);
                  resizePaintTextSize(tempLong.get(0), compWidth, complicationLongTextPaint);
                  canvas.drawText(tempLong.get(0), compX, compY + complicationLongTextPaint.getTextSize() * 0.350F, complicationLongTextPaint);
                }
              } else {
                if (tempLong.get(2) != "") {
                  resetTextPaint(complicationLongTextPaint, 16);
                  resizePaintTextSize(tempLong.get(0), compWidth, complicationLongTextPaint);
                  resizePaintTextSize(tempLong.get(1), compWidth, complicationLongTextPaint);
                  resizePaintTextSize(tempLong.get(2), compWidth, complicationLongTextPaint);

                  canvas.drawText(tempLong.get(0), compX, compY - complicationLongTextPaint.getTextSize() * 0.7F, complicationLongTextPaint);
                  canvas.drawText(tempLong.get(1), compX, compY + complicationLongTextPaint.getTextSize() * 0.35F, complicationLongTextPaint);
                  canvas.drawText(tempLong.get(2), compX, compY + complicationLongTextPaint.getTextSize() * 1.4F, complicationLongTextPaint);

                } else if (tempLong.get(1) != "") {
                  resetTextPaint(complicationLongTextPaint, 16);
                  resizePaintTextSize(tempLong.get(0), compWidth, complicationLongTextPaint);
                  resizePaintTextSize(tempLong.get(1), compWidth, complicationLongTextPaint);

                  canvas.drawText(tempLong.get(0), compX, compY - complicationLongTextPaint.getTextSize() * 0.3F, complicationLongTextPaint);
                  canvas.drawText(tempLong.get(1), compX, compY + complicationLongTextPaint.getTextSize() * 0.9F, complicationLongTextPaint);
                } else {
                  resetTextPaint(complicationLongTextPaint, 16);
                  resizePaintTextSize(tempLong.get(0), compWidth, complicationLongTextPaint);
                  canvas.drawText(tempLong.get(0), compX, compY + complicationLongTextPaint.getTextSize() * 0.350F, complicationLongTextPaint);
                }
              }
            }
          } else if (progressValue != -1) {
            drawCompBackground(id, canvas);

            // Canvas.drawArc with float bounds is available from API 21, so older systems show
            // only the texts.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
              // Part of the 340 degree arc covered by the value
              float degree = (340f / maxValue) * progressValue;
              if(!drawAmbient) {
                canvas.drawArc(compX - compWidth * 0.45F, compY - compWidth * 0.45F, compX + compWidth * 0.45F, compY + compWidth * 0.45F, -80, 340, false, compRangedValue1Paint);
              }
              canvas.drawArc(compX - compWidth * 0.45F, compY - compWidth * 0.45F, compX + compWidth * 0.45F, compY + compWidth * 0.45F, -80, degree, false, compRangedValue2Paint);

            }
            if(isIconExist) {
              icon = getIcon(id);
            }
            if (icon != null) {
              icon = scaleBitmap(icon, compHeight * 0.8F, true);

              canvas.drawBitmap(icon, compX - icon.getWidth() / 2, compY - icon.getHeight() * 1.1F, watchBitmapPaint);

              resetTextPaint(complicationTextPaint, 20);
              resizePaintTextSize(type, compWidth * 0.5F, complicationTextPaint);
              canvas.drawText(type, compX, compY + complicationTextPaint.getTextSize() * 1.00F, complicationTextPaint);
            } else {
              resetTextPaint(complicationTextPaint, 18);
              resizePaintTextSize(type, compWidth * 0.5F, complicationTextPaint);
              canvas.drawText(type, compX, compY - complicationTextPaint.getTextSize() * 0.300F, complicationTextPaint);

              resetTextPaint(complicationTextPaint, 18);
              resizePaintTextSize(data, compWidth * 0.5F, complicationTextPaint);
              canvas.drawText(data, compX, compY + complicationTextPaint.getTextSize() * 0.900F, complicationTextPaint);

            }

          }

          else if (type.length() >= 1) {
            drawCompBackground(id, canvas);

            if (compIcon != null) {
              compIcon = scaleBitmap(compIcon, compHeight, true);
              canvas.drawBitmap(compIcon, compX - compIcon.getWidth() / 2, compY - compIcon.getHeight() * 1.1F, watchBitmapPaint);

              resetTextPaint(complicationTextPaint, 20);
              resizePaintTextSize(type, compWidth, complicationTextPaint);
              canvas.drawText(type, compX, compY + complicationTextPaint.getTextSize() * 1.000F, complicationTextPaint);
            } else {
              resetTextPaint(complicationTextPaint, 18);

              resizePaintTextSize(type, compWidth, complicationTextPaint);
              canvas.drawText(type, compX, compY - complicationTextPaint.getTextSize() * 0.3F, complicationTextPaint);

              resetTextPaint(complicationTextPaint, 18);
              resizePaintTextSize(data, compWidth, complicationTextPaint);
              canvas.drawText(data, compX, compY + complicationTextPaint.getTextSize() * 0.9F, complicationTextPaint);
            }
          }
        }
        break;
      case COMPLICATION_WATCH:
        // Built-in battery content: the watch and phone levels are stored as ready-made text, with
        // "100%" as the default, under "watchBattery" and "phoneBattery".
        if (!sharedPrefs.getBoolean("isThirdPartyCompWatch", false)) {
          if (sharedPrefs.getBoolean("isWatchSwitch", false) || sharedPrefs.getBoolean("isPhoneSwitch", false)) {
            drawCompBackground(id, canvas);
          }

          if(sharedPrefs.getBoolean("isWatchSwitch", false)
              && sharedPrefs.getBoolean("isPhoneSwitch", false)) {

            String watchBatteryLevel = sharedPrefs.getString("watchBattery", "100%");
            // Both levels together: the watch icon and text sit above the centre and the phone
            // pair below it, each pair centred using 0.6 icon widths on each side of the text.
            canvas.drawText(watchBatteryLevel, watchIconBitmap.getWidth() * 0.6F + compXCenterArray.get(id), compYCenterArray.get(id) - watchBatteryTextPaint.getTextSize() * 0.5F, watchBatteryTextPaint);
            canvas.drawBitmap(watchIconBitmap, compXCenterArray.get(id) - watchIconBitmap.getWidth() * 0.6F - watchBatteryTextPaint.measureText(watchBatteryLevel) / 2, compYCenterArray.get(id) - watchIconBitmap.getHeight() * 1.2F, watchBitmapPaint);

            String phoneBatteryLevel = sharedPrefs.getString("phoneBattery", "100%");
            canvas.drawText(phoneBatteryLevel, phoneIconBitmap.getWidth() * 0.6F + compXCenterArray.get(id), compYCenterArray.get(id) + phoneBatteryTextPaint.getTextSize() * 1.1F, phoneBatteryTextPaint);
            canvas.drawBitmap(phoneIconBitmap, compXCenterArray.get(id) - phoneIconBitmap.getWidth() * 0.6F - phoneBatteryTextPaint.measureText(phoneBatteryLevel) / 2, compYCenterArray.get(id) + phoneIconBitmap.getHeight() * 0.2F, phoneBitmapPaint);

          }
          else if(sharedPrefs.getBoolean("isWatchSwitch", false)
              && !sharedPrefs.getBoolean("isPhoneSwitch", false)) {
            // One level alone uses the stacked layout, with the icon above the centre and the text
            // below it.
            String watchBatteryLevel = sharedPrefs.getString("watchBattery", "100%");
            canvas.drawText(watchBatteryLevel, compXCenterArray.get(id), compYCenterArray.get(id) + watchBatteryTextPaint.getTextSize() * 1.0F, watchBatteryTextPaint);
            canvas.drawBitmap(watchIconBitmap, compXCenterArray.get(id) - watchIconBitmap.getWidth() / 2, compYCenterArray.get(id) - watchIconBitmap.getHeight() * 1.2F, watchBitmapPaint);
          }

          else if(!sharedPrefs.getBoolean("isWatchSwitch", false)
              && sharedPrefs.getBoolean("isPhoneSwitch", false)) {
            String phoneBatteryLevel = sharedPrefs.getString("phoneBattery", "100%");
            canvas.drawText(phoneBatteryLevel, compXCenterArray.get(id), compYCenterArray.get(id) + phoneBatteryTextPaint.getTextSize() * 1.0F, phoneBatteryTextPaint);
            canvas.drawBitmap(phoneIconBitmap, compXCenterArray.get(id) - phoneIconBitmap.getWidth() / 2, compYCenterArray.get(id) - phoneIconBitmap.getHeight() * 1.2F, phoneBitmapPaint);
          }
        } else {
          // Third party complication data
          String compData = sharedPrefs.getString("COMPLICATION_WATCH_DATA", "");
          boolean isIconExist = false;
          boolean textIsLong = false;
          float progressValue = -1;
          float maxValue = -1;
          // type holds the main text or the image type marker, data the second text or image size flag
          String type = "";
          String data = "";

          if (!compData.isEmpty()) {
            // Uses the same seven-field layout as the other slots.
            String[] compValues = compData.split("_");

            // Check if the complication has necessary values
            if (compValues.length >= 7) {
              isIconExist = Boolean.parseBoolean(compValues[0]);

              textIsLong = Boolean.parseBoolean(compValues[6]);

              type = compValues[1];
              data = compValues[2];

              float tempProgressValue;
              float tempMaxValue;
              float tempMinValue;
              try {
                tempProgressValue = Float.parseFloat(compValues[3]);
                tempMinValue = Float.parseFloat(compValues[4]);
                tempMaxValue = Float.parseFloat(compValues[5]);
              } catch (NumberFormatException e) {
                tempProgressValue = tempMinValue = tempMaxValue = -1;
              }
              progressValue = tempProgressValue;
              maxValue = tempMaxValue;

              // Shift the range so that it starts at zero
              if (tempMinValue != -1) {
                if (tempMinValue < 0) {
                  maxValue = tempMaxValue + (tempMinValue * -1);
                  progressValue = tempProgressValue + (tempMinValue * -1);
                } else {
                  maxValue = tempMaxValue - tempMinValue;
                  progressValue = tempProgressValue - tempMinValue;
                }
              }
            }
          }

          // Icon lookup uses this slot's id, so each slot reads its own icon file.
          Bitmap compIcon = null;
          if (isIconExist) {
            compIcon = getIcon(id);
          }

          if (type.equals("TYPE-SMALL-IMAGE") && compIcon != null) {
            drawCompBackground(id, canvas);
            if (compIcon != null) {
              float smallImageWidth = screenWidth * 0.22280571F;

              Bitmap mIcon =  data.equals("1") ? scaleBitmap(compIcon, smallImageWidth, true) : scaleBitmap(compIcon, smallImageWidth * 0.75F, true);
              if(drawAmbient || (sharedPrefs.getBoolean("inAmbientMode", false) && sharedPrefs.getInt("screenMode", OUTLINE_MODE) == GRAYSCALE_MODE)) {
                canvas.drawBitmap(mIcon, compX - mIcon.getWidth() / 2, compY - mIcon.getHeight() / 2, shortcutBWPaint);
              }
              else {
                canvas.drawBitmap(mIcon, compX - mIcon.getWidth() / 2, compY - mIcon.getHeight() / 2, shortcutPaint);
              }
            }
          } else if (type.equals("TYPE-ICON") && compIcon != null) {
            drawCompBackground(id, canvas);
            if (compIcon != null) {
              Bitmap mIcon = scaleBitmap(compIcon, compHeight * 1.75F, true);
              canvas.drawBitmap(mIcon, compX - mIcon.getWidth() / 2, compY - mIcon.getHeight() / 2, weatherBitmapPaint);
            }
          } else if (textIsLong) {
            if (type.length() >= 1) {
              drawCompBackground(id, canvas);

              ArrayList<String> tempLong = splitLongText(type);
              complicationLongTextPaint.setTextAlign(Paint.Align.CENTER);
              if (compIcon != null) {
                compIcon = scaleBitmap(compIcon, compHeight * 0.8F, true);
                canvas.drawBitmap(compIcon, compX - compIcon.getWidth() / 2, compY - compIcon.getHeight() * 1.4F, watchBitmapPaint);

                if (tempLong.get(1) != "") {
                  resetTextPaint(complicationLongTextPaint, 16);
                  resizePaintTextSize(tempLong.get(0), compWidth, complicationLongTextPaint);
                  resizePaintTextSize(tempLong.get(1), compWidth, complicationLongTextPaint);

                  canvas.drawText(tempLong.get(0), compX, compY + complicationLongTextPaint.getTextSize() * 0.4F, complicationLongTextPaint);
                  canvas.drawText(tempLong.get(1), compX, compY + complicationLongTextPaint.getTextSize() * 1.4F, complicationLongTextPaint);
                } else {
                  resetTextPaint(complicationLongTextPaint, 16);
                  resizePaintTextSize(tempLong.get(0), compWidth, complicationLongTextPaint);
                  canvas.drawText(tempLong.get(0), compX, compY + complicationLongTextPaint.getTextSize() * 0.350F, complicationLongTextPaint);
                }
              } else {
                if (tempLong.get(2) != "") {
                  resetTextPaint(complicationLongTextPaint, 16);
                  resizePaintTextSize(tempLong.get(0), compWidth, complicationLongTextPaint);
                  resizePaintTextSize(tempLong.get(1), compWidth, complicationLongTextPaint);
                  resizePaintTextSize(tempLong.get(2), compWidth, complicationLongTextPaint);

                  canvas.drawText(tempLong.get(0), compX, compY - complicationLongTextPaint.getTextSize() * 0.7F, complicationLongTextPaint);
                  canvas.drawText(tempLong.get(1), compX, compY + complicationLongTextPaint.getTextSize() * 0.35F, complicationLongTextPaint);
                  canvas.drawText(tempLong.get(2), compX, compY + complicationLongTextPaint.getTextSize() * 1.4F, complicationLongTextPaint);

                } else if (tempLong.get(1) != "") {
                  resetTextPaint(complicationLongTextPaint, 16);
                  resizePaintTextSize(tempLong.get(0), compWidth, complicationLongTextPaint);
                  resizePaintTextSize(tempLong.get(1), compWidth, complicationLongTextPaint);

                  canvas.drawText(tempLong.get(0), compX, compY - complicationLongTextPaint.getTextSize() * 0.3F, complicationLongTextPaint);
                  canvas.drawText(tempLong.get(1), compX, compY + complicationLongTextPaint.getTextSize() * 0.9F, complicationLongTextPaint);
                } else {
                  resetTextPaint(complicationLongTextPaint, 16);
                  resizePaintTextSize(tempLong.get(0), compWidth, complicationLongTextPaint);
                  canvas.drawText(tempLong.get(0), compX, compY + complicationLongTextPaint.getTextSize() * 0.350F, complicationLongTextPaint);
                }
              }
            }
          } else if (progressValue != -1) {
            drawCompBackground(id, canvas);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
              // Part of the 340 degree arc covered by the value
              float degree = (340f / maxValue) * progressValue;
              if(!drawAmbient) {
                canvas.drawArc(compX - compWidth * 0.45F, compY - compWidth * 0.45F, compX + compWidth * 0.45F, compY + compWidth * 0.45F, -80, 340, false, compRangedValue1Paint);
              }
              canvas.drawArc(compX - compWidth * 0.45F, compY - compWidth * 0.45F, compX + compWidth * 0.45F, compY + compWidth * 0.45F, -80, degree, false, compRangedValue2Paint);

            }
            if(isIconExist) {
              icon = getIcon(id);
            }
            if (icon != null) {
              icon = scaleBitmap(icon, compHeight * 0.8F, true);

              canvas.drawBitmap(icon, compX - icon.getWidth() / 2, compY - icon.getHeight() * 1.1F, watchBitmapPaint);

              resetTextPaint(complicationTextPaint, 20);
              resizePaintTextSize(type, compWidth * 0.5F, complicationTextPaint);
              canvas.drawText(type, compX, compY + complicationTextPaint.getTextSize() * 1.00F, complicationTextPaint);
            } else {
              resetTextPaint(complicationTextPaint, 18);
              resizePaintTextSize(type, compWidth * 0.5F, complicationTextPaint);
              canvas.drawText(type, compX, compY - complicationTextPaint.getTextSize() * 0.300F, complicationTextPaint);

              resetTextPaint(complicationTextPaint, 18);
              resizePaintTextSize(data, compWidth * 0.5F, complicationTextPaint);
              canvas.drawText(data, compX, compY + complicationTextPaint.getTextSize() * 0.900F, complicationTextPaint);

            }

          }

          else if (type.length() >= 1) {
            drawCompBackground(id, canvas);

            if (compIcon != null) {
              compIcon = scaleBitmap(compIcon, compHeight, true);
              canvas.drawBitmap(compIcon, compX - compIcon.getWidth() / 2, compY - compIcon.getHeight() * 1.1F, watchBitmapPaint);

              resetTextPaint(complicationTextPaint, 20);
              resizePaintTextSize(type, compWidth, complicationTextPaint);
              canvas.drawText(type, compX, compY + complicationTextPaint.getTextSize() * 1.000F, complicationTextPaint);
            } else {
              resetTextPaint(complicationTextPaint, 18);

              resizePaintTextSize(type, compWidth, complicationTextPaint);
              canvas.drawText(type, compX, compY - complicationTextPaint.getTextSize() * 0.3F, complicationTextPaint);

              resetTextPaint(complicationTextPaint, 18);
              resizePaintTextSize(data, compWidth, complicationTextPaint);
              canvas.drawText(data, compX, compY + complicationTextPaint.getTextSize() * 0.9F, complicationTextPaint);
            }
          }
        }
        break;
      // Ids outside the three slots draw nothing.
      default:
        break;
    }
  }

  /**
   * Greedy word wrap into exactly three lines for text that is not empty, and an empty list for
   * empty text. Words past the third line are dropped. The first word on a line is always taken,
   * even when longer than nine characters.
   */
  private ArrayList<String> splitLongText(String longText) {
    // Splitting on single spaces keeps empty entries for repeated spaces. Such an entry joins the
    // line without adding any characters.
    ArrayList<String> longTextArray = new ArrayList<>(Arrays.asList(longText.split(" ")));
    ArrayList<String> lines = new ArrayList<>();

    if(longText.length() >= 1) {
      for(int i = 0; i < 3; i++) {
        boolean isFit = true;
        StringBuilder sb = new StringBuilder();
        ArrayList<Integer> toRemove = new ArrayList<>();
        if(longTextArray.size() >= 1) {
          for (int s = 0; s < longTextArray.size(); s++) {
            if (sb.length() == 0) {
              sb.append(longTextArray.get(s));
              toRemove.add(s);
            } else {
              // The joining space is not counted, so a line can reach 10 characters. "Heavy rain
              // until evening" gives "Heavy rain", "until" and "evening".
              if ((sb.length() + longTextArray.get(s).length()) <= 9 && isFit) {
                sb.append(" ").append(longTextArray.get(s));
                toRemove.add(s);
              } else {
                // Once a word does not fit, no later word joins this line, even a shorter one, so
                // the word order stays the same.
                isFit = false;
              }
            }
          }
          if(toRemove.size() >= 1) {
            // Indices are removed from highest to lowest so that each removal leaves the remaining
            // lower indices valid.
            Collections.reverse(toRemove);
            for (Integer removeIndex : toRemove) {
              longTextArray.remove((int) removeIndex);
            }
          }
        }

        if(sb.length() >= 1) {
          lines.add(sb.toString());
        }
        else {
          // A line with no words still adds an empty entry, which keeps the list at three entries.
          lines.add("");
        }
      }
    }
    return lines;
  }

  /**
   * Cuts a window of at most maxLength characters starting at startCount, and only when the text
   * is longer than maxLength. "Thunderstorm" with start 3 and length 9 gives "nderstorm". A start
   * past the end throws.
   */
  private String getTickerText(String tickerText, int startCount, int maxLength) {
    if(tickerText.length() > maxLength) {
      int total = tickerText.length();
      tickerText = tickerText.substring(startCount, maxLength+startCount < total ? maxLength+startCount : total);
    }
    return tickerText;
  }


  private int setStartCharacter(String input, int numLimit, int startInt) {
    // From start 0 it moves to numLimit + 1 when that index is still before the last character.
    // Otherwise it returns to 0, and any other start gives numLimit. For "abcdef" with numLimit 3
    // the result is 4.
    if (startInt == 0) {
      if (numLimit < input.length() - 1) {
        return numLimit + 1;
      }
      return 0;
    }
    return numLimit;
  }


  /**
   * Lowers the paint's text size by 1 at a time until text fits targetWidth, and leaves the
   * paint at that size. It never grows the size, so callers reset it first. For example, size 30
   * measuring 120 px against a 100-px target ends near size 25.
   */
  private float resizePaintTextSize(String text, float targetWidth, Paint paint) {
    boolean loop = false;
    float textSize = paint.getTextSize();
    while (!loop) {
      // The text is measured again after every one-point change. Empty text measures 0, so the
      // loop ends at once.
      float width = paint.measureText(text);
      if (width > (targetWidth)) {
        textSize = textSize - 1;
        paint.setTextSize(textSize);
        continue;
      } else {
        loop = true;
      }
    }
    return textSize;
  }

  /**
   * Loads a complication icon from the app's private data directory, at
   * icons/DiamondRoyale_COMPLICATION_<SLOT>_icon.png. It returns null when the file is missing or
   * cannot be decoded.
   */
  private Bitmap getIcon(int id) {
    Bitmap icon = null;

    File directory = new File(Environment.getDataDirectory()
        + "/data/"
        + context.getPackageName()
        + "/icons/");

    // prefNameParts[0] is the part of SHARED_PREF_NAME before the first "_".
    String[] prefNameParts = SHARED_PREF_NAME.split("_");
    File fileIcon = null;

    // An id without a case leaves fileIcon null. The call below then throws, the catch absorbs it
    // and the method returns null.
    switch (id) {
      case COMPLICATION_DIGITAL:
        fileIcon = new File(directory + "/" + prefNameParts[0] + "_COMPLICATION_DIGITAL_icon.png");
        break;
      case COMPLICATION_DATE:
        fileIcon = new File(directory + "/" + prefNameParts[0] + "_COMPLICATION_DATE_icon.png");
        break;
      case COMPLICATION_WATCH:
        fileIcon = new File(directory + "/" + prefNameParts[0] + "_COMPLICATION_WATCH_icon.png");
        break;
      case COMPLICATION_PHONE:
        fileIcon = new File(directory + "/" + prefNameParts[0] + "_COMPLICATION_PHONE_icon.png");
        break;
      case COMPLICATION_WEATHER:
        fileIcon = new File(directory + "/" + prefNameParts[0] + "_COMPLICATION_WEATHER_icon.png");
        break;
      case COMPLICATION_STEP:
        fileIcon = new File(directory + "/" + prefNameParts[0] + "_COMPLICATION_STEP_icon.png");
        break;
    }

    try {
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inPreferredConfig = Bitmap.Config.ARGB_8888;
      // ARGB_8888 keeps the icon's transparency, which the SRC_ATOP and saturation filters rely
      // on.
      icon = BitmapFactory.decodeFile(fileIcon.getAbsolutePath(), options);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return icon;
  }

  /**
   * The dials are hidden only in real ambient mode with "isDrawCompsSwitch" off. Always-ambient
   * mode keeps them.
   */
  private boolean drawComps() {
    return (!sharedPrefs.getBoolean("inAmbientMode", false) || sharedPrefs.getBoolean("isDrawCompsSwitch", true)) ;
  }

  /**
   * Only these three slots have layout entries in the SparseArrays.
   */
  private void drawAllComplications(Canvas canvas) {
    drawComplications(COMPLICATION_DIGITAL, canvas);
    drawComplications(COMPLICATION_DATE, canvas);
    drawComplications(COMPLICATION_WATCH, canvas);
  }

  /**
   * Works out the hand angles from analogCalendar, which setTimeZones can set to a zone chosen by
   * the user, and picks the ambient or full hand set. The "isAnalogSwitch" preference hides all
   * hands.
   */
  private void drawAnalog(Canvas canvas, Time mTime) {
    // Analog Stuffs
    long now = System.currentTimeMillis();
    analogCalendar.setTimeInMillis(now);

    // Smooth seconds hand
    float secondSmoother = analogCalendar.get(Calendar.SECOND) + analogCalendar.get(Calendar.MILLISECOND) / 1000.0f;
    // Seconds move 6 degrees each. In smooth mode the milliseconds are added, so 12.5 s gives 75
    // degrees instead of 72.
    float secsRot = sharedPrefs.getBoolean("isSmoothSwitch", false) ? secondSmoother * 6f : analogCalendar.get(Calendar.SECOND) * 6;

    if(sharedPrefs.getBoolean("isAnalogSwitch", true)) {
      int hour = analogCalendar.get(Calendar.HOUR);
      int minute = analogCalendar.get(Calendar.MINUTE);

      // The hour hand moves 30 degrees per hour plus 0.5 per minute. 3:30 gives 105, and 3:45
      // gives 112.5, cut to 112.
      int hoursRotation = (int) (hour * 30 + minute * 0.5f);
      int minutesRotation = minute * 6;

      if (sharedPrefs.getBoolean("inAmbientMode", false)) {
        if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE) {
          analogAmbient(canvas, hoursRotation, minutesRotation);
        } else {
          analogNonAmbient(canvas, hoursRotation, minutesRotation, secsRot);
        }
      } else if(sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
        if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE) {
          analogAmbient(canvas, hoursRotation, minutesRotation);
        } else {
          analogNonAmbient(canvas, hoursRotation, minutesRotation, secsRot);
        }
      } else {
        analogNonAmbient(canvas, hoursRotation, minutesRotation, secsRot);
      }
    }
  }

  /**
   * Rotates each hand about a pivot at half its width and 81.9% of its height, then moves it so
   * the pivot lands on the face centre. A 40×200 hand turns about (20, 163.9) and moves by
   * (mCenterX − 20, mCenterY − 163.9).
   */
  private void analogAmbient(Canvas canvas, int hoursRotation, int minutesRotation) {
    handHourMatrix.reset();
    handHourMatrix.setRotate(hoursRotation, hourHandAmbientBitmap.getWidth() / 2, hourHandAmbientBitmap.getHeight() * 0.8193605F);
    handHourMatrix.postTranslate(mCenterX - hourHandAmbientBitmap.getWidth() / 2, mCenterY - hourHandAmbientBitmap.getHeight() * 0.8193605F);
    canvas.drawBitmap(hourHandAmbientBitmap, handHourMatrix,  clockHandBitmapPaint);

    handMinuteMatrix.reset();
    handMinuteMatrix.setRotate(minutesRotation, minuteHandAmbientBitmap.getWidth() / 2, minuteHandAmbientBitmap.getHeight() * 0.8193605F);
    handMinuteMatrix.postTranslate(mCenterX - minuteHandAmbientBitmap.getWidth() / 2, mCenterY - minuteHandAmbientBitmap.getHeight() * 0.8193605F);
    canvas.drawBitmap(minuteHandAmbientBitmap, handMinuteMatrix, clockHandBitmapPaint);
  }

  private void analogNonAmbient(Canvas canvas, int hoursRotation, int minutesRotation, float secondsRotation) {
    handHourMatrixShadow.reset();
    handHourMatrix.reset();
    // The shadow turns with the hand and is moved a further (hourShadowX, hourShadowY), so it
    // falls down and to the right of the hand.
    handHourMatrixShadow.setRotate(hoursRotation, hourHandShadowBitmap.getWidth() / 2, hourHandShadowBitmap.getHeight() * 0.8193605F);
    handHourMatrix.setRotate(hoursRotation, hourHandBitmap.getWidth() / 2, hourHandBitmap.getHeight() * 0.8193605F);
    handHourMatrixShadow.postTranslate(mCenterX - hourHandShadowBitmap.getWidth() / 2 + hourShadowX, mCenterY - hourHandShadowBitmap.getHeight() * 0.8193605F + hourShadowY);
    handHourMatrix.postTranslate(mCenterX - hourHandBitmap.getWidth() / 2, mCenterY - hourHandBitmap.getHeight() * 0.8193605F);
    // Each hand is drawn in three layers: an unfiltered shadow, a base tinted with the background
    // 2 colour, and a colour overlay tinted with that hand's own colour.
    canvas.drawBitmap(hourHandShadowBitmap, handHourMatrixShadow,  backgroundBitmapPaint);
    canvas.drawBitmap(hourHandBitmap, handHourMatrix,  background2ColorTintPaint);
    canvas.drawBitmap(hourHandColorBitmap, handHourMatrix,  colorHoursTintBitmapPaint);

    handMinuteMatrixShadow.reset();
    handMinuteMatrix.reset();
    handMinuteMatrixShadow.setRotate(minutesRotation, minuteHandShadowBitmap.getWidth() / 2, minuteHandShadowBitmap.getHeight() * 0.8193605F);
    handMinuteMatrix.setRotate(minutesRotation, minuteHandBitmap.getWidth() / 2, minuteHandBitmap.getHeight() * 0.8193605F);
    handMinuteMatrixShadow.postTranslate(mCenterX - minuteHandShadowBitmap.getWidth() / 2 + minuteShadowX, mCenterY - minuteHandShadowBitmap.getHeight() * 0.8193605F + minuteShadowY);
    handMinuteMatrix.postTranslate(mCenterX - minuteHandBitmap.getWidth() / 2, mCenterY - minuteHandBitmap.getHeight() * 0.8193605F);
    canvas.drawBitmap(minuteHandShadowBitmap, handMinuteMatrixShadow,  backgroundBitmapPaint);
    canvas.drawBitmap(minuteHandBitmap, handMinuteMatrix,  background2ColorTintPaint);
    canvas.drawBitmap(minuteHandColorBitmap, handMinuteMatrix, colorMinutesTintBitmapPaint);

    // No second hand in ambient mode or on the widget
    if(!sharedPrefs.getBoolean("inAmbientMode", false) && !isWidget) {
      handSecondMatrixShadow.reset();
      handSecondMatrix.reset();
      handSecondMatrixShadow.setRotate(secondsRotation, secondHandShadowBitmap.getWidth() / 2, secondHandShadowBitmap.getHeight() * 0.8193605F);
      handSecondMatrix.setRotate(secondsRotation, secondHandBitmap.getWidth() / 2, secondHandBitmap.getHeight() * 0.8193605F);
      handSecondMatrixShadow.postTranslate(mCenterX - secondHandShadowBitmap.getWidth() / 2 + secondShadowX, mCenterY - secondHandBitmap.getHeight() * 0.8193605F + secondShadowY);
      handSecondMatrix.postTranslate(mCenterX - secondHandShadowBitmap.getWidth() / 2, mCenterY - secondHandBitmap.getHeight() * 0.8193605F);
      canvas.drawBitmap(secondHandShadowBitmap, handSecondMatrixShadow,  backgroundBitmapPaint);
      canvas.drawBitmap(secondHandBitmap, handSecondMatrix,  background2ColorTintPaint);
      canvas.drawBitmap(secondHandColorBitmap, handSecondMatrix,  colorSecondsTintBitmapPaint);
    }
  }

  /**
   * Draws the numerals layer unless ambient mode is in outline mode. In practice only
   * backgroundNonAmbient calls it, so the outline look never reaches it.
   */
  private void drawNumbers(Canvas canvas) {
    if (sharedPrefs.getBoolean("inAmbientMode", false)) {
      if(sharedPrefs.getInt("screenMode", OUTLINE_MODE) != OUTLINE_MODE) {
        if(sharedPrefs.getBoolean("isNumbersSwitch", true)){
          canvas.drawBitmap(numbersBitmap, mCenterX - numbersBitmap.getWidth() / 2,
              mCenterY - numbersBitmap.getHeight() / 2, numbersBitmapPaint);
        }
      }
    }
    else {
      if(sharedPrefs.getBoolean("isNumbersSwitch", true)){
        canvas.drawBitmap(numbersBitmap, mCenterX - numbersBitmap.getWidth() / 2,
            mCenterY - numbersBitmap.getHeight() / 2, numbersBitmapPaint);
      }
    }
  }

  /**
   * imageView is null-checked before use. isWidget picks the widget path in many places and is
   * switched by setWidget during resetEverything.
   */
  private ImageView imageView;
  private boolean isWidget;

  /**
   * Widgets skip the time-zone receiver. isWatchfaceReady becomes true on both paths, so the face
   * keeps drawing after the view is hidden.
   */
  public void onVisibilityChanged(boolean visible) {
    if (visible) {
      if (!isWidget) {
        registerReceiver();
      }

      // Update time zone in case it changed while we weren't visible.
      analogCalendar.setTimeZone(TimeZone.getDefault());
      // The analog calendar is set back to the system zone here. Callers that apply a zone chosen
      // by the user, such as SetupTask, call setTimeZones afterwards.
      initFormats();
    } else {
      if (!isWidget) {
        unregisterReceiver();
      }
    }

    isWatchfaceReady = true;
  }

  /**
   * Both formats are bound to digitalCalendar, so they format in its zone. They are built again
   * whenever the zone may have changed.
   */
  private void initFormats() {
    mDayOfWeekFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
    mDayOfWeekFormat.setCalendar(digitalCalendar);
    mDateFormat = new SimpleDateFormat("MMM, d", Locale.getDefault());
    mDateFormat.setCalendar(digitalCalendar);
  }

  public void registerReceiver() {
    // Registration on the context lasts until unregisterReceiver, so every register must be
    // matched by an unregister.
    if (!digitalTimeReceiverRegistered) {
      digitalTimeReceiverRegistered = true;
      context.registerReceiver(digitalTimeReceiver, new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED));
    }
  }

  public void setNumbers() {

  }

  public void unregisterReceiver() {
    if (digitalTimeReceiverRegistered) {
      digitalTimeReceiverRegistered = false;
      context.unregisterReceiver(digitalTimeReceiver);
    }
  }

  /**
   * Only clears stepsRequested.
   */
  @Override
  public void onConnected(Bundle bundle) {
    Log.d(TAG, "connected GoogleAPI");
    stepsRequested = false;
  }

  @Override
  public void onConnectionSuspended(int i) {
    Log.e(TAG, "suspended GoogleAPI");
  }

  @Override
  public void onConnectionFailed(ConnectionResult connectionResult) {
    Log.e(TAG, "connectionFailed GoogleAPI");
  }

  public boolean isWatchfaceReady() {
    return isWatchfaceReady;
  }

  /**
   * Picks Celsius or Fahrenheit by "isCelciusRadio" (Celsius by default) and saves the text under
   * "temp" with a synchronous commit.
   */
  public void setTemp() {
    if (sharedPrefs.getBoolean("isCelciusRadio", true)) {
      currentTemp = String.valueOf(tempInCelcius) + "°";
      prefEditor.putString("temp", currentTemp).commit();
    } else {
      currentTemp = String.valueOf(tempInFahrenheit) + "°";
      prefEditor.putString("temp", currentTemp).commit();
    }
  }

  public void setDateStrings() {
    // Built again on every call from dateLines, the "dateFormat" preference (default 1) and
    // isAbrev.
    DateFormatter dateFormatter = new DateFormatter(dateLines, sharedPrefs.getInt("dateFormat", 1), isAbrev);
    String[] dateArray = dateFormatter.getDateStringArray();
    // A null entry keeps the previous line, so a missing second line leaves the old text on
    // screen.
    if(dateArray[0] != null) {
      dateString1 = dateArray[0];
    }
    if(dateArray[1] != null) {
      dateString2 = dateArray[1];
    }
  }

  /**
   * Treats the stored "currentTemp" as Fahrenheit and converts it for the Celsius text. The icon
   * is chosen by the stored condition code and then resized by scale.
   */
  public void setWeather() {
    // drawClock is false while the icon is swapped, so a draw in the meantime shows only the black
    // disc.
    drawClock = false;
      tempInCelcius = ConverterUtil.convertFahrenheitToCelsius(pelteraData.getInt("currentTemp", 0));
      tempInFahrenheit = pelteraData.getInt("currentTemp", 0);
      setTemp();
      weatherIconBitmap = WeatherIcons.getWeatherIcon(pelteraData.getInt("weatherCondition", -1), context);
      weatherIconBitmap = scaleImage(weatherIconBitmap, screenWidth, false);
      drawClock = true;
  }

  /**
   * Queues an empty message after the "updateTime" delay. Nothing happens when mHandler is null,
   * as it is for widgets.
   */
  public void updateSeconds() {
    if(mHandler != null){
      mHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, sharedPrefs.getInt("updateTime", 30));
    }
  }

  public void setTimeZones() {

    // A stored zone id other than "default" is looked up with TimeZone.getTimeZone, which gives
    // GMT for an id it does not know.
    if(!sharedPrefs.getString("analogTimeZoneSelectedId", "default").equals("default")) {
      analogCalendar.setTimeZone(TimeZone.getTimeZone(sharedPrefs.getString("analogTimeZoneSelectedId", "default")));
    } else {
      analogCalendar.setTimeZone(TimeZone.getDefault());
    }
    if(!sharedPrefs.getString("digitalTimeZoneSelectedId", "default").equals("default")) {
      digitalCalendar.setTimeZone(TimeZone.getTimeZone(sharedPrefs.getString("digitalTimeZoneSelectedId", "default")));
    } else {
      digitalCalendar.setTimeZone(TimeZone.getDefault());
    }

  }

  public void registerAccelerometer() {
    Log.d(TAG, "registerAccelerometer: " );
    // Listens only while the glow option is on and the settings screen is active. The preference
    // listener removes the registration when the screen closes.
    if (sharedPrefs.getBoolean("isGlowSwitch", false) && sharedPrefs.getBoolean("SettingsFragmentActive", false)) {
      if(accelerometerSensor != null) {
        if (sensorListener != null) {
          // SENSOR_DELAY_UI gives updates at a rate suited to the interface, which is enough for
          // tilt detection.
          sensorManager.registerListener(sensorListener, accelerometerSensor, SensorManager.SENSOR_DELAY_UI);
        }
      } else {
        Log.d(TAG, "registerAccelerometer: accelerometerSensor: NULL");
      }
    }
  }

  /**
   * Used by the live wallpaper and registers without the preference checks.
   */
  public void registerAccelerometerFromWallpaper() {
    if(accelerometerSensor != null) {
      if (sensorListener != null) {
        sensorManager.registerListener(sensorListener, accelerometerSensor, SensorManager.SENSOR_DELAY_UI);
        Log.d(TAG, "registerAccelerometer: " );
      }
    } else {
      Log.d(TAG, "registerAccelerometer: accelerometerSensor: NULL");
    }
  }

  public void unregisterAccelerometer() {
    Log.d(TAG, "unregisterAccelerometer: " );
    if(accelerometerSensor != null) {
      if (sensorListener != null) {
        // The single-argument unregisterListener removes this listener from every sensor it was
        // registered for.
        sensorManager.unregisterListener(sensorListener);
      }
    }
  }

  public void endWatchRefresh() {
    if(mHandler != null){
      // Removes every pending post of the runnable, which stops the refresh loop until start is
      // called.
      mHandler.removeCallbacks(refreshWatchRunnable);
    }
  }

  public boolean isWidget() {
    return isWidget;
  }

  /**
   * resetEverything switches this around createWatchWidget to load the widget frame picture, then
   * sets it back.
   */
  public void setWidget(boolean widget) {
    isWidget = widget;
  }

  public boolean isLiveWallpaper() {
    return isLiveWallpaper;
  }

  public void setLiveWallpaper(boolean liveWallpaper) {
    isLiveWallpaper = liveWallpaper;
  }

  /**
   * A recycled bitmap cannot be drawn again, so drawing it throws until setup runs again.
   */
  private void recycleBitmap(Bitmap thisBitmap) {
    if(thisBitmap != null) {
      thisBitmap.recycle();
    }
  }

  /**
   * palletBitmap, canvasMaskBitmap and widgetBitmap are not freed here, so the canvas stays usable
   * during a rebuild.
   */
  public void recycleAllBitmaps() {
    Log.d(TAG, "recycleAllBitmaps()" );
    recycleBitmap(backgroundBitmap);
    recycleBitmap(background2Bitmap);
    recycleBitmap(backgroundTopBitmap);
    recycleBitmap(whiteDiamondsLargeBitmap);
    recycleBitmap(blackDiamondsBitmap);
    recycleBitmap(whiteDiamondsSmallBitmap);
    recycleBitmap(whiteDiamondsSmallBottomBitmap);
    recycleBitmap(sparklesBitmap);
    recycleBitmap(sparkles1Bitmap);
    recycleBitmap(sparkles2Bitmap);
    recycleBitmap(sparkles3Bitmap);
    recycleBitmap(numbersBitmap);
    recycleBitmap(compBottomBitmap);
    recycleBitmap(compDiamondsBitmap);
    recycleBitmap(compTopBitmap);
    recycleBitmap(hourHandBitmap);
    recycleBitmap(minuteHandBitmap);
    recycleBitmap(hourHandColorBitmap);
    recycleBitmap(minuteHandColorBitmap);
    recycleBitmap(hourHandAmbientBitmap);
    recycleBitmap(minuteHandAmbientBitmap);
    recycleBitmap(secondHandBitmap);
    recycleBitmap(hourHandShadowBitmap);
    recycleBitmap(minuteHandShadowBitmap);
    recycleBitmap(secondHandShadowBitmap);
    recycleBitmap(emptyWatch);
    recycleBitmap(watchIconBitmap);
    recycleBitmap(phoneIconBitmap);
    recycleBitmap(weatherIconBitmap);
    recycleBitmap(stepCounterBitmap);
  }

  /**
   * Returns the smaller of the two values, and y when they are equal.
   */
  private int smaller(int x, int y) {
    if(x>y) return y;
    return x;
  }

  /**
   * Counts 0 to 4 and wraps, so 3 gives 4 and 4 gives 0.
   */
  private int updateLongTextRefresh(int number) {
    int result = 0;
    if(number <= 3) {
      result = number + 1;
    }
    return result;
  }

  /**
   * Decodes and scales the artwork off the main thread. onPostExecute then finishes on the main
   * thread, where the Handler and views must be used.
   */
  private class SetupTask extends AsyncTask<Void, Void, Void> {
    @Override
    protected Void doInBackground(Void... voids) {
      // An error is only logged, and onPostExecute still runs with whatever state setup reached.
      try {
        setupEverything();
        scaleAllImages();
        setPaintTextSizes();
      } catch (OutOfMemoryError e) {
        Log.d(TAG, "OutOfMemoryError");
        e.printStackTrace();
      } catch (Exception e) {
        Log.d(TAG, "Exception");
        e.printStackTrace();
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
      // Registers the time receiver and sets isWatchfaceReady before the first draw below.
      onVisibilityChanged(true);
      // Marks setup as finished for any reader of the preference.
      prefEditor.putBoolean("drawWatchfaceSetup", true).commit();

      if (!isWidget) {
        // A Handler created here is bound to the main thread's Looper, so every later onDraw runs
        // on the main thread.
        mHandler = new Handler();
        refreshWatchRunnable = new Runnable() {
          @Override
          public void run() {
            onDraw();
            // The runnable posts itself again after each draw, which keeps the loop running until
            // endWatchRefresh removes it.
            mHandler.postDelayed(this, sharedPrefs.getInt("updateTime", 30));
          }
        };
      }
      // Runs after onVisibilityChanged so that a zone chosen by the user replaces the system zone
      // that call set.
      setTimeZones();
      onDraw();
      registerAccelerometer();
      // Drawing again here also posts the next run, which starts the refresh loop.
      refreshWatchRunnable.run();
    }
  }

}
