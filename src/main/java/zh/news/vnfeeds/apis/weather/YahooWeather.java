/*
 * A client for a JSON weather service. The settings live on the single instance. Each query copies
 * them on the calling thread; a new thread then fetches the answer, parses it into a WeatherInfo,
 * optionally downloads one picture per forecast day, and posts the result or the failure to the
 * main looper. The exception listener must be set before querying, because failures, including a
 * missing GPS fix, are reported only through it.
 */
package zh.news.vnfeeds.apis.weather;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;

import org.json.JSONException;

import net.vnmobileapp.newsandweather.R;

/**
 * The client of the weather service whose address is the string resource weather_server. A query
 * runs on a thread of its own; its listeners are called on the main thread.
 */
public class YahooWeather {
    public enum SEARCH_MODE { GPS, PLACE_NAME }

    public enum UNIT { CELSIUS, FAHRENHEIT }

    private static YahooWeather instance;
    private final int connectTimeout, readTimeout;
    private final boolean debug;
    private YahooWeatherExceptionListener exceptionListener;
    private boolean loadImages;
    private UNIT unit = UNIT.CELSIUS;
    /**
     * Only stored and returned here; the query methods do not read it.
     */
    private SEARCH_MODE searchMode = SEARCH_MODE.PLACE_NAME;

    private YahooWeather(int connectTimeout, int readTimeout, boolean debug) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.debug = debug;
    }

    /**
     * Only the first call's timeouts (in milliseconds) and debug flag count; later calls get the
     * same instance whatever they pass.
     */
    public static synchronized YahooWeather getInstance(int connectTimeout, int readTimeout, boolean debug) {
        if (instance == null) {
            instance = new YahooWeather(connectTimeout, readTimeout, debug);
        }
        return instance;
    }

    public void setExceptionListener(YahooWeatherExceptionListener exceptionListener) {
        this.exceptionListener = exceptionListener;
    }

    public void setLoadImages(boolean loadImages) {
        this.loadImages = loadImages;
    }

    public void setUnit(UNIT unit) {
        this.unit = unit;
    }

    public SEARCH_MODE getSearchMode() {
        return searchMode;
    }

    public void setSearchMode(SEARCH_MODE searchMode) {
        this.searchMode = searchMode;
    }

    public void queryByPlaceName(Context context, String place, YahooWeatherInfoListener listener) {
        // Uri.encode percent-encodes the name, so "ho chi minh" is sent as place=ho%20chi%20minh.
        query(context, "place=" + Uri.encode(place), listener);
    }

    /** Asks for the weather where the device's last known location is; onLocationFailed when it has none. */
    public void queryByGps(Context context, YahooWeatherInfoListener listener) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Takes the cached GPS fix without asking for a fresh one; when there is none, the info
        // listener is never called.
        Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            exceptionListener.onLocationFailed(new Exception("no location"));
            return;
        }
        query(context, "lat=" + location.getLatitude() + "&lon=" + location.getLongitude(), listener);
    }

    private void query(Context context, String params, YahooWeatherInfoListener listener) {
        String server = context.getString(R.string.weather_server);
        // The server string must end with a slash; for example, a Celsius query for Hue ends with
        // weather?place=Hue&u=c.
        String url = server + "weather?" + params + "&u=" + (unit == UNIT.CELSIUS ? "c" : "f");
        // The settings are copied now, so setter calls made while the thread runs leave this query
        // unchanged.
        boolean images = loadImages;
        YahooWeatherExceptionListener errors = exceptionListener;
        Handler main = new Handler(Looper.getMainLooper());
        if (debug) {
            Log.d("YahooWeather", url);
        }
        new Thread(() -> {
            // The \A delimiter makes the whole body one token; an empty body gives no token, so
            // the listener gets null.
            try (Scanner answer = new Scanner(open(url), "UTF-8").useDelimiter("\\A")) {
                WeatherInfo info = answer.hasNext() ? new WeatherInfo(answer.next()) : null;
                // Scanner swallows read errors, so they are rethrown here to be reported as
                // connection failures.
                if (answer.ioException() != null) {
                    throw answer.ioException();
                }
                // The pictures load one after another on this thread before the result is posted;
                // any failing download fails the whole query, and a picture that cannot be decoded
                // leaves that image null.
                if (info != null && images) {
                    for (WeatherInfo.ForecastInfo forecast : info.getForecasts()) {
                        try (InputStream in = open(server + "image?code=" + forecast.getImageCode())) {
                            forecast.image = BitmapFactory.decodeStream(in);
                        }
                    }
                }
                main.post(() -> listener.onWeatherInfo(info));
            } catch (JSONException e) {
                main.post(() -> errors.onParsingFailed(e));
            } catch (IOException e) {
                main.post(() -> errors.onConnectionFailed(e));
            }
        }).start();
    }

    /**
     * Both timeouts apply to the answer and to each picture; 0 means no limit.
     */
    private InputStream open(String url) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        return connection.getInputStream();
    }
}
