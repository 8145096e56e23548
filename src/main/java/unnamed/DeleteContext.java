/*
 * Plain holder that carries a connection, query options, a collection name and a WHERE-clause
 * parse node together; the constructor only stores them.
 */
package unnamed;

public final class DeleteContext {

    public DbConnection connection;
    public QueryOptions queryOptions;
    public String tableName;
    public ParseNode whereClause;

    public DeleteContext(DbConnection connection, QueryOptions queryOptions, String tableName, ParseNode whereClause) {
        this.connection = connection;
        this.queryOptions = queryOptions;
        this.tableName = tableName;
        this.whereClause = whereClause;
    }
}
