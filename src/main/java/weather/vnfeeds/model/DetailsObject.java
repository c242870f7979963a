/*
 * An immutable name and value, both display text, that make one row of the details list.
 */
package weather.vnfeeds.model;

public class DetailsObject {
    private final String name, value;

    public DetailsObject(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
