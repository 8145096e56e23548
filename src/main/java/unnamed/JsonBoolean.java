/*
 * A JSON boolean value; toString writes it as true or false.
 */
package unnamed;

public final class JsonBoolean extends JsonValue {

    public boolean value;

    public JsonBoolean(boolean value) {
        this.value = value;
    }

    public String toString() {
        return value ? "true" : "false";
    }
}
