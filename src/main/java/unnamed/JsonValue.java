package unnamed;

/**
 * A JSON value: one of the Json* classes. A JSON null is a null reference.
 */
public abstract class JsonValue {
}
