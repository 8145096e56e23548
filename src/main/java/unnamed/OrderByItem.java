/*
 * One ORDER BY term: an aggregate function name, a field name and a direction of ASCENDING (1) or
 * DESCENDING (-1).
 */
package unnamed;

public final class OrderByItem {

    public static final int ASCENDING = 1;
    public static final int DESCENDING = -1;

    public String aggregateFunction;
    public String fieldName;
    public int direction;

    public OrderByItem(String aggregateFunction, String fieldName, int direction) {
        this.aggregateFunction = aggregateFunction;
        this.fieldName = fieldName;
        this.direction = direction;
    }

    /**
     * Returns a new instance with the same three values; the strings are immutable, so sharing
     * them is fine.
     */
    public OrderByItem copy() {
        return new OrderByItem(aggregateFunction, fieldName, direction);
    }
}
