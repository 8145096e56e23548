package unnamed;

/**
 * What SUM and AVG give when no value was found.
 */
public enum EmptyResultMode {
    Zero, Null
}
