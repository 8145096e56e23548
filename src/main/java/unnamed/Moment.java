package unnamed;

import java.text.SimpleDateFormat;

/**
 * A point in time, in milliseconds since 1970-01-01 00:00:00 UTC.
 */
public final class Moment {

    private long millis;

    public Moment(long millis) {
        this.millis = millis;
    }

    public long toMillis() {
        return millis;
    }

    /**
     * Parses a local date and time.
     * @param text The date and time as "yyyy-MM-dd HH:mm:ss.SSS".
     * @return The moment.
     */
    public static Moment parse(String text) throws Exception {
        return new Moment(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(text).getTime());
    }

    public static long nowMillis() {
        return System.currentTimeMillis();
    }
}
