/*
 * A JSON array value: an ordered list of JsonValue elements, which size and the indexed get read
 * directly.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class JsonArray extends JsonValue {

    public List<JsonValue> values = new ArrayList<JsonValue>();

    public int size() {
        return values.size();
    }

    public JsonValue get(int index) {
        return values.get(index);
    }
}
