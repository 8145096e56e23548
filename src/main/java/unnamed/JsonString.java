/*
 * A JSON string value; toString returns the raw text without quotes.
 */
package unnamed;

public final class JsonString extends JsonValue {

    public String value;

    public JsonString(String value) {
        this.value = value;
    }

    public String toString() {
        return value;
    }
}
