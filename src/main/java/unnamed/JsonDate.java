/*
 * A JSON value that carries a date as a Moment.
 */
package unnamed;

public final class JsonDate extends JsonValue {

    public Moment moment;

    public JsonDate(Moment moment) {
        this.moment = moment;
    }
}
