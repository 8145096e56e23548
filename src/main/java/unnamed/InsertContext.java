/*
 * Holds a connection, a collection name and a document's JSON text together; the constructor only
 * stores them.
 */
package unnamed;

public final class InsertContext {

    public DbConnection connection;
    public String collectionName;
    public String json;

    public InsertContext(DbConnection connection, String collectionName, String json) {
        this.connection = connection;
        this.collectionName = collectionName;
        this.json = json;
    }
}
