/*
 * A JSON value that carries a date and time as a Moment.
 */
package unnamed;

public final class JsonDateTime extends JsonValue {

    public Moment moment;

    public JsonDateTime(Moment moment) {
        this.moment = moment;
    }
}
