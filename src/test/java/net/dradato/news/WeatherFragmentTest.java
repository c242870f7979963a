/*
 * Robolectric tests that drive MainActivity and its weather screen against a local WeatherServer
 * on port 18080. One server serves the whole class. Each test builds the activity with start, then
 * mixes idling of the paused main looper with real sleeps, because queries run on their own
 * threads and post back to that looper. The assertions read text views, list rows and drawables,
 * as well as preferences, files, toasts and permission requests.
 */
package net.dradato.news;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import net.dradato.news.utils.PrefUtils;
import net.vnmobileapp.newsandweather.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.WeatherServer;
import weather.vnfeeds.helper.WeatherHelper;

@RunWith(RobolectricTestRunner.class)
public class WeatherFragmentTest {
    private static HttpServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> screen;
    private MainActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        server = WeatherServer.start(18080);
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    private void start() {
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        activity = screen.get();
        idle();
    }

    private void idle() {
        // Advances the paused main looper's clock by 100 ms and runs each task that falls due in
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 100 times, 50 ms apart, so for about 5 seconds: the real sleep lets the
        // query thread finish, and the idle runs the callback it posted; the assertion fails when
        // the time runs out.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private boolean spinnerGone() {
        return !ShadowDialog.getLatestDialog().isShowing();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void shows(String expected, int... ids) {
        String texts = "";
        for (int id : ids) {
            texts += " " + text(id);
        }
        // The texts are joined with single spaces and the leading space is dropped, so the city
        // and temperature ids give, for example, Ho Chi Minh 32ºC.
        assertEquals(expected, texts.substring(1));
    }

    /** Asserts the list's row count and the text of view id in row position. */
    private void row(String expected, int list, int position, int id) {
        RecyclerView rows = activity.findViewById(list);
        // getChildCount counts the rows laid out, not the adapter's items, so "5 86ºC" means five
        // rows with 86ºC at position 3.
        assertEquals(expected, rows.getChildCount() + " " + ((TextView) rows.getChildAt(position).findViewById(id)).getText());
    }

    private SearchView searchView() {
        return (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search).getActionView();
    }

    private void grantLocation(double latitude, double longitude) {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
    }

    @Test
    public void opensWeatherScreenWithDefaults() throws Exception {
        start();
        // The screen right after start, with no answer awaited; Ad is the text that AdView's
        // loadAd sets.
        shows("Ha Noi 90ºC 97ºC 77ºC Ad", R.id.tvCity, R.id.tv_temperature, R.id.tem_highest, R.id.tem_lowest, R.id.adView_weather);
        row("5 86ºC", R.id.list_forecast, 3, R.id.forecast_highest);
        row("7 Áp suất", R.id.recycle_details, 6, R.id.details_name);
        // The expected backdrop follows the hour: at 20, isNight is true, so sky_night and the
        // moon are expected.
        boolean night = new WeatherHelper().isNight(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
        assertEquals(night ? R.drawable.sky_night : R.drawable.sky_day,
                shadowOf(activity.findViewById(R.id.weather_layout).getBackground()).getCreatedFromResId());
        assertEquals(night ? R.drawable.moon : R.drawable.sun,
                shadowOf(activity.findViewById(R.id.sun_or_moon).getBackground()).getCreatedFromResId());
        String time = text(R.id.tvTime);
        // A real second passes so that the clock text can change, then idling for a second runs
        // its scheduled update.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotEquals(time, text(R.id.tvTime));
    }

    @Test
    public void savedValueChangeRebuildsBothLists() {
        start();
        PrefUtils.put("city", "Hue");
        PrefUtils.put("forecast_date0", "Fri");
        PrefUtils.put("detail_hum", "50%");
        idle();
        shows("Hue", R.id.tvCity);
        row("5 Fri", R.id.list_forecast, 0, R.id.forecast_date);
        row("7 50%", R.id.recycle_details, 1, R.id.details_value);
    }

    @Test
    public void weatherByGpsOnceLocationIsGranted() throws Exception {
        start();
        assertEquals(ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        grantLocation(16.1, 108.1);
        // Called directly, as the system would after the dialog, so MainActivity makes the
        // fragment load the weather.
        activity.onRequestPermissionsResult(1, new String[] {ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertFalse(spinnerGone());
        await(this::spinnerGone);
        shows("Da Nang 27ºC Mưa rào", R.id.tvCity, R.id.tv_temperature, R.id.tvCloud);
        row("5 30ºC", R.id.list_forecast, 1, R.id.forecast_highest);
        row("7 18 km/h", R.id.recycle_details, 4, R.id.details_value);
        // One forecast picture is expected to be saved as a non-empty PNG under this name in the
        // app's files.
        assertTrue(new File(app.getFilesDir(), "100000005.png").length() > 0);

        // A new fix near 51, 0; refreshing must query again, and the nearest place is expected to
        // be London.
        grantLocation(51, 0);
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        await(() -> text(R.id.tvCity).equals("London"));
        shows("7ºC", R.id.tv_temperature);
    }

    @Test
    public void rationaleSnackbarAsksForPermission() {
        // With a rationale due, a snackbar is expected, and the permission is asked for only after
        // its action is clicked.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);
        start();
        shows(app.getString(R.string.permission_camera_rationale), android.support.design.R.id.snackbar_text);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertEquals(ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void searchesWeatherByPlace() throws Exception {
        start();
        searchView().setIconified(true); // closing before any typing queries the default, "Hanoi"
        assertFalse(spinnerGone());
        await(this::spinnerGone);
        shows("24ºC", R.id.tv_temperature);

        searchView().setQuery("ho chi minh", true);
        assertFalse(spinnerGone());
        await(this::spinnerGone);
        shows("Ho Chi Minh 32ºC", R.id.tvCity, R.id.tv_temperature);

        searchView().setQuery("", false);
        searchView().setIconified(true);
        assertEquals("location is not inputted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unknownPlaceShowsHaNoi() throws Exception {
        start();
        // The service answers an unknown name with an empty body, so the listener gets null; the
        // screen is expected to fall back to Ha Noi.
        searchView().setQuery("Atlantis", true);
        await(() -> text(R.id.tv_temperature).equals("24ºC"));
        shows("Ha Noi", R.id.tvCity);
    }

    @Test
    public void failuresCancelTheSpinner() throws Exception {
        start();
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        shadowOf(activity).clickMenuItem(R.id.menu_refresh); // no location
        // With no fix, onLocationFailed is called; it must close the spinner and leave the old
        // temperature.
        assertTrue(spinnerGone());
        shows("90ºC", R.id.tv_temperature);
        server.stop(0);
        // Bound to the freed port but not started until below, so the first search cannot get an
        // answer.
        HttpServer unreadable = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
        try {
            searchView().setQuery("Ha Noi", true);
            await(this::spinnerGone);

            // This server answers any path with <h1>, which is not JSON, so the next search fails
            // while parsing.
            unreadable.createContext("/", x -> {
                x.sendResponseHeaders(200, 4);
                x.getResponseBody().write("<h1>".getBytes());
                x.close();
            });
            unreadable.start();
            searchView().setQuery("Hue", true);
            await(this::spinnerGone);
            searchView().setQuery("Hue", true);
            // The second query is left in flight so that its failure arrives after destroy.
            screen.destroy(); // the answer fails after the screen is gone
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        } finally {
            unreadable.stop(0);
            server = WeatherServer.start(18080);
        }
        // With no task left on the main looper, the periodic clock update must have stopped along
        // with the screen.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime()); // the clock stopped
    }

    @Test
    public void helperRules() {
        WeatherHelper helper = new WeatherHelper();
        // Hours 6 to 17 are day; 5 and 18 already count as night.
        assertEquals("true false false true", helper.isNight(5) + " " + helper.isNight(6) + " " + helper.isNight(17) + " " + helper.isNight(18));
        // Partly Cloudy has the string resource partly_cloudy; Fog has none and comes back
        // unchanged.
        assertEquals("Mây rải rác Fog", helper.translateCondition("Partly Cloudy", app) + " " + helper.translateCondition("Fog", app));
        assertEquals("Mon", helper.formatDate("2026-12-14"));
    }
}
