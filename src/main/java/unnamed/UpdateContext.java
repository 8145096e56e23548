package unnamed;

import com.mongodb.BasicDBObject;
import com.mongodb.util.JSON;

import java.util.List;

public final class UpdateContext {

    public DbConnection connection;
    public QueryOptions queryOptions;
    public String collectionName;
    public List fieldNames;
    public List values;
    public ParseNode whereClause;

    public UpdateContext(DbConnection connection, QueryOptions queryOptions, String collectionName, List fieldNames, List values, ParseNode whereClause) {
        this.connection = connection;
        this.queryOptions = queryOptions;
        this.collectionName = collectionName;
        this.fieldNames = fieldNames;
        this.values = values;
        this.whereClause = whereClause;
    }

    /**
     * Sets the fields to their JSON values in every matching document.
     * @return The number of documents updated.
     * @throws Exception When the collection does not exist or the update fails.
     */
    public int execute() throws Exception {
        if (!connection.collectionExists(collectionName)) {
            throw new Exception("Collection [" + collectionName + "] does not exist.");
        }
        BasicDBObject where = SelectCursor.buildMatch(whereClause, queryOptions, null, null);
        if (where == null) {
            where = new BasicDBObject(); // Match all.
        }
        BasicDBObject set = new BasicDBObject();
        for (int i = 0; i < fieldNames.size(); i++) {
            set.put((String) fieldNames.get(i), JSON.parse((String) values.get(i)));
        }
        return connection.collection(collectionName).update(where, new BasicDBObject("$set", set), false, true).getN();
    }
}
