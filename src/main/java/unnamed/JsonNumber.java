/*
 * A JSON number stored as a double; toString formats it through TextUtil.formatNumber.
 */
package unnamed;

public final class JsonNumber extends JsonValue {

    public double value;

    public JsonNumber(double value) {
        this.value = value;
    }

    public String toString() {
        return TextUtil.formatNumber(value);
    }
}
