package zh.news.vnfeeds.apis.weather;

public interface YahooWeatherInfoListener {
    /** Called on the main thread with the weather, or null when the service knows no such place. */
    void onWeatherInfo(WeatherInfo weatherInfo);
}
