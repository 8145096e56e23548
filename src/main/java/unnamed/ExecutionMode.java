/*
 * Selects how queries execute; QueryOptions defaults it to MapReduce.
 */
package unnamed;

public enum ExecutionMode {
    MapReduce, AggregationFramework
}
