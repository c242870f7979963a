/*
 * YahooWeather's failure callbacks: onLocationFailed runs on the caller's thread, and the others
 * run on the main thread.
 */
package zh.news.vnfeeds.apis.weather;

public interface YahooWeatherExceptionListener {
    void onConnectionFailed(Exception e);

    void onParsingFailed(Exception e);

    void onLocationFailed(Exception e);
}
