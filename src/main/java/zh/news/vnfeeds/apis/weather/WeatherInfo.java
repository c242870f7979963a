/*
 * Wraps the JSON answer of the weather service. The constructor parses the whole text once and
 * turns each element of its forecast array, in order, into a ForecastInfo. Every other getter
 * reads its field from the parsed object on demand. Only code in this package, namely
 * YahooWeather, builds these objects, and it fills in the forecast images after parsing.
 */
package zh.news.vnfeeds.apis.weather;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** One answer of the weather service: the place, its weather now and the days' forecasts, today first. */
public class WeatherInfo {
    private final JSONObject json;
    private final List<ForecastInfo> forecasts = new ArrayList<>();

    /**
     * Throws JSONException when the text is not a JSON object, or lacks a forecast array, or that
     * array holds something other than objects.
     */
    WeatherInfo(String answer) throws JSONException {
        json = new JSONObject(answer);
        JSONArray days = json.getJSONArray("forecast");
        for (int i = 0; i < days.length(); i++) {
            forecasts.add(new ForecastInfo(days.getJSONObject(i)));
        }
    }

    public String getCityName() {
        // optString gives an empty string, not null, for a missing field.
        return json.optString("city");
    }

    /** The address a GPS query resolved to; null for a query by place name. */
    public String getAddress() {
        return json.optString("address", null);
    }

    public int getTemperature() {
        // optInt gives 0 for a missing or non-numeric field, so a missing temperature reads as 0
        // degrees.
        return json.optInt("temperature");
    }

    public String getCondition() {
        return json.optString("condition");
    }

    public String getHumidity() {
        return json.optString("humidity");
    }

    public String getWindChill() {
        return json.optString("windChill");
    }

    public String getWindDirection() {
        return json.optString("windDirection");
    }

    public String getWindSpeed() {
        return json.optString("windSpeed");
    }

    public String getVisibility() {
        return json.optString("visibility");
    }

    public String getPressure() {
        return json.optString("pressure");
    }

    public List<ForecastInfo> getForecasts() {
        return forecasts;
    }

    public ForecastInfo getTodayForecast() {
        // With an empty forecast array this throws IndexOutOfBoundsException.
        return forecasts.get(0);
    }

    public static class ForecastInfo {
        private final JSONObject json;
        /**
         * Package-private so that YahooWeather can set it; it stays null unless images are loaded.
         */
        Bitmap image;

        ForecastInfo(JSONObject json) {
            this.json = json;
        }

        /** The day as yyyy-MM-dd. */
        public String getDate() {
            return json.optString("date");
        }

        public int getHigh() {
            return json.optInt("high");
        }

        public int getLow() {
            return json.optInt("low");
        }

        public int getImageCode() {
            return json.optInt("code");
        }

        public Bitmap getImage() {
            return image;
        }
    }
}
