/*
 * Holds the OPTION settings as plain fields with their defaults. copy puts all four fields into a
 * new instance, so changing the copy leaves the original as it was.
 */
package unnamed;

/**
 * The options that the OPTION statement sets.
 */
public final class QueryOptions {

    public ExecutionMode executionMode = ExecutionMode.MapReduce;
    public EmptyResultMode emptyResultMode = EmptyResultMode.Null;
    public boolean strictNullCompare = false;
    public boolean autoOrderByGroupByFields = true;

    /**
     * All fields are enums or booleans, so a field-by-field copy fully separates the two
     * instances.
     */
    public QueryOptions copy() {
        QueryOptions result = new QueryOptions();
        result.executionMode = executionMode;
        result.emptyResultMode = emptyResultMode;
        result.strictNullCompare = strictNullCompare;
        result.autoOrderByGroupByFields = autoOrderByGroupByFields;
        return result;
    }
}
