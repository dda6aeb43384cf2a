/*
 * Starts the app under Robolectric the way Android does (mvn -q -Prun test): the OpenWeather
 * stand-in on 127.0.0.1, the weather setting pointed at it, a location given to the device, both
 * widgets placed, their services run and the time ticking once, then the preview screen and the
 * live wallpaper. Writes what each shows to target/screens/ and prints the stored weather values.
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.service.wallpaper.WallpaperService;
import android.widget.ImageView;

import com.peltera.watchface.diamondroyale.BitmapSurfaceHolder;
import com.peltera.watchface.diamondroyale.FaceWallpaperService;
import com.peltera.watchface.diamondroyale.PreviewActivity;
import com.peltera.watchface.diamondroyale.R;
import com.peltera.watchface.diamondroyale.weather.WeatherService;
import com.peltera.watchface.diamondroyale.widgets.ClockWidgetLarge;
import com.peltera.watchface.diamondroyale.widgets.ClockWidgetSmall;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.time.Duration;

import openweather.OpenWeatherStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * 360 x 640 dp at xxhdpi (3x) is 1080 x 1920 px, the same size as the wallpaper surface below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class RunApp {

    private final Application app = RuntimeEnvironment.getApplication();
    private final File screens = new File("target/screens");
    /**
     * The number of providers placed so far; place uses it to send ENABLED to every provider but
     * the first.
     */
    private int placed;

    @Test
    public void run() throws Exception {
        // The port is read back from the stub, so the URL below points wherever it is listening.
        OpenWeatherStub stub = new OpenWeatherStub(Path.of("stubs/openweather/observations.csv"), 0);
        SharedPreferences prefs = app.getSharedPreferences("DiamondRoyale_Prefs", Context.MODE_PRIVATE);
        // Committed before any widget or service starts, so WeatherService builds its request with
        // the stub's address rather than the default server.
        prefs.edit().putString("weatherServerUrl", "http://127.0.0.1:" + stub.port())
                .putBoolean("isWeatherSwitch", true).commit();

        // WeatherService's location lookup needs this permission; without it the check would find
        // no location and stop.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location london = new Location(LocationManager.GPS_PROVIDER);
        london.setLatitude(51.5072);
        london.setLongitude(-0.1276);
        // WeatherService keeps the newest fix by time, so this fix has a current timestamp.
        london.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(london);

        // Sent as sticky so that RefreshService's receiver, registered later, still gets it and
        // stores 57 * 100 / 100 = "57%".
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 100));

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int large = place(widgets, new ClockWidgetLarge());
        int small = place(widgets, new ClockWidgetSmall());
        // Runs the services started while the widgets were set up; without this step Robolectric
        // would only record them.
        runStartedServices();
        // The tick reaches RefreshService's receiver, which redraws the widgets; idle then runs
        // the work queued on the main looper.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(app.getMainLooper()).idle();

        // Created before the first write, which opens files inside this folder.
        screens.mkdirs();
        save(widgets, large, "widget_large.png");
        save(widgets, small, "widget_small.png");
        openPreview();
        startWallpaper();
        // WeatherService writes here; -1 and 0 are printed when no check has succeeded.
        SharedPreferences data = app.getSharedPreferences("data", Context.MODE_PRIVATE);
        System.out.println("currentTemp=" + data.getInt("currentTemp", -1) + "F weatherCondition="
                + data.getInt("weatherCondition", -1) + " weatherLastChecked=" + data.getLong("weatherLastChecked", 0)
                + " shown=" + prefs.getString("temp", "") + " phoneBattery=" + prefs.getString("phoneBattery", ""));
        stub.stop();
    }

    // Robolectric sends APPWIDGET_ENABLED with the first widget it creates and to no later provider.
    private int place(ShadowAppWidgetManager widgets, AppWidgetProvider provider) {
        // The first call sees 0 and skips; the second sees 1 and sends ENABLED to the small
        // widget's provider.
        if (placed++ > 0) {
            provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        }
        // Both providers use the same widget_clock layout; the returned id is what save later
        // looks up.
        return widgets.createWidget(provider.getClass(), R.layout.widget_clock);
    }

    // Robolectric only records started services: run each one as Android would.
    private void runStartedServices() {
        // Only the first non-weather request builds RefreshService; building a second instance
        // would register a second receiver.
        boolean refreshRunning = false;
        // The queue is polled on every pass, so a service started while another is handled is
        // picked up too.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(WeatherService.class.getName())) {
                // handleIntent runs onHandleIntent on this thread, so the weather values are
                // stored before the loop continues.
                Robolectric.buildIntentService(WeatherService.class, intent).create().handleIntent();
            } else if (!refreshRunning) {
                Robolectric.buildService(com.peltera.watchface.diamondroyale.widgets.RefreshService.class, intent)
                        .create().startCommand(0, 1);
                refreshRunning = true;
            }
        }
    }

    // The launcher screen, with its refresh loop drawing for a while.
    private void openPreview() throws Exception {
        // setup runs create, start and resume; onResume starts the face once it is ready.
        ActivityController<PreviewActivity> screen = Robolectric.buildActivity(PreviewActivity.class).setup();
        ImageView image = screen.get().findViewById(R.id.preview_image);
        // Waits up to 1000 x 10 ms for the first drawable. Sleeping lets background work run, and
        // idling runs what it posted. If no drawable appears, the cast below throws a
        // NullPointerException.
        for (int i = 0; i < 1000 && image.getDrawable() == null; i++) {
            Thread.sleep(10);
            shadowOf(app.getMainLooper()).idle();
        }
        // 300 ms more of looper time lets the refresh loop redraw before the image is saved.
        shadowOf(app.getMainLooper()).idleFor(Duration.ofMillis(300));
        write(((BitmapDrawable) image.getDrawable()).getBitmap(), "preview.png");
        // Pausing ends the face's refresh and clears "SettingsFragmentActive", and destroying
        // hides the face.
        screen.pause().stop().destroy();
    }

    // The live wallpaper engine on a surface whose canvas is a 1080 x 1920 bitmap.
    private void startWallpaper() throws Exception {
        // The engine sizes its face from the display: min(1080, 1920) / 2 = 540 px.
        WallpaperService.Engine engine = Robolectric.setupService(FaceWallpaperService.class).onCreateEngine();
        BitmapSurfaceHolder surface = new BitmapSurfaceHolder(1080, 1920);
        // Created, changed, then visible: the change finds the engine hidden and draws nothing,
        // and visibility draws the first frame and starts the loop.
        engine.onSurfaceCreated(surface);
        engine.onSurfaceChanged(surface, PixelFormat.RGBA_8888, 1080, 1920);
        engine.onVisibilityChanged(true);
        // 100 ms of looper time runs the frames that repost every 30 ms by default.
        shadowOf(app.getMainLooper()).idleFor(Duration.ofMillis(100));
        write(surface.bitmap, "wallpaper.png");
        // Hiding stops the draw loop and unregisters the accelerometer, so nothing keeps running
        // after this test.
        engine.onVisibilityChanged(false);
    }

    private void save(ShadowAppWidgetManager widgets, int id, String name) throws Exception {
        // The drawable in this view was set by updateWidgets through RemoteViews.
        ImageView image = widgets.getViewFor(id).findViewById(R.id.widget_image);
        write(((BitmapDrawable) image.getDrawable()).getBitmap(), name);
    }

    private void write(Bitmap bitmap, String name) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(screens, name))) {
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote target/screens/" + name);
    }
}
