/*
 * A JSON value that carries a time as a Moment.
 */
package unnamed;

public final class JsonTime extends JsonValue {

    public Moment moment;

    public JsonTime(Moment moment) {
        this.moment = moment;
    }
}
