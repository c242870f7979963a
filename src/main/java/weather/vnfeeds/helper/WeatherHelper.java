package weather.vnfeeds.helper;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class WeatherHelper {
    private boolean use24Hour = true;

    /** Takes the device's 12/24-hour setting for the clock text. */
    public void setup(Context context) {
        use24Hour = DateFormat.is24HourFormat(context);
    }

    public String getCurrentTime() {
        return new SimpleDateFormat(use24Hour ? "HH:mm:ss" : "hh:mm:ss a", Locale.getDefault()).format(new Date());
    }

    public int getCurrentHour() {
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    public boolean isNight(int hour) {
        return hour < 6 || hour >= 18;
    }

    public String formatTemperature(int temperature) {
        return String.valueOf(temperature);
    }

    /** The condition's string resource (lower case, spaces as _), or the text itself when there is none. */
    public String translateCondition(String condition, Context context) {
        int id = context.getResources().getIdentifier(condition.toLowerCase(Locale.ROOT).replace(' ', '_'),
                "string", context.getPackageName());
        return id == 0 ? condition : context.getString(id);
    }

    /** A date as yyyy-MM-dd to the short day the forecast row shows, e.g. "Mon". */
    public String formatDate(String date) {
        return LocalDate.parse(date).getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.getDefault());
    }
}
