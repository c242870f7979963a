/*
 * A mutable row for the forecast list: the day, the highest and the lowest as display text, plus a
 * picture; each stays null until it is set.
 */
package weather.vnfeeds.model;

import android.graphics.Bitmap;

public class ForecastObject {
    /**
     * The temperatures are strings so they can carry their unit, as in 86ºC.
     */
    private String date, highest, lowest;
    private Bitmap image;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getHighest() {
        return highest;
    }

    public void setHighest(String highest) {
        this.highest = highest;
    }

    public String getLowest() {
        return lowest;
    }

    public void setLowest(String lowest) {
        this.lowest = lowest;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }
}
