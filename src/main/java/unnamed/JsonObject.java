package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class JsonObject extends JsonValue {

    // The keys in the order in which they were first put.
    public List<String> keys = new ArrayList<String>();
    private Map<String, JsonValue> values = new HashMap<String, JsonValue>();

    public JsonValue get(String key) {
        return values.get(key);
    }

    public void put(String key, JsonValue value) {
        if (!values.containsKey(key)) {
            keys.add(key);
        }
        values.put(key, value);
    }
}
