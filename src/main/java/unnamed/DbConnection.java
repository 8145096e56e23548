/*
 * Holds the address, database name and optional credentials of one MongoDB database, with a static
 * slot for the connection currently in use. isConnected builds the MongoClient on first call and
 * pings the database. The collection methods all go through db(), so they need a client that
 * isConnected has opened. close drops the client, so a later isConnected opens a new one.
 */
package unnamed;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.MongoClient;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;

import java.util.ArrayList;
import java.util.List;

/**
 * The database that the last USE statement named. The client is opened when it is needed and closed after
 * each statement; the connection itself stays current for the next statement.
 */
public final class DbConnection {

    /**
     * Shared by the whole program through current and setCurrent; it stays null until setCurrent
     * is first called.
     */
    private static DbConnection current;

    private String host;
    private int port;
    private String databaseName;
    private String userName;
    private String userPassword;
    private MongoClient client;

    public DbConnection(String host, int port, String databaseName, String userName, String userPassword) {
        this.host = host;
        // -1 stands for no port given; 27017 is MongoDB's standard port.
        this.port = port == -1 ? 27017 : port;
        this.databaseName = databaseName;
        this.userName = userName;
        this.userPassword = userPassword;
    }

    public static DbConnection current() {
        return current;
    }

    public static void setCurrent(DbConnection connection) {
        current = connection;
    }

    /**
     * Opens the client when needed and asks the server whether it answers.
     */
    public boolean isConnected() {
        try {
            // The client is built lazily and kept until close; a failed ping closes it, so the
            // next call builds a fresh one.
            if (client == null) {
                List<MongoCredential> credentials = new ArrayList<MongoCredential>();
                // Credentials are added only when a user name is given, and the password must then
                // be non-null, or toCharArray throws and the catch reports not connected.
                if (userName != null) {
                    credentials.add(MongoCredential.createMongoCRCredential(userName, databaseName, userPassword.toCharArray()));
                }
                client = new MongoClient(new ServerAddress(host, port), credentials);
            }
            return db().command("ping").ok();
        } catch (Exception e) {
            close();
            return false;
        }
    }

    public String describe() {
        // For example, host localhost and port -1 with database test give localhost:27017/test.
        return host + ":" + port + "/" + databaseName;
    }

    public void close() {
        if (client != null) {
            client.close();
            client = null;
        }
    }

    public String[] collectionNames() {
        return db().getCollectionNames().toArray(new String[0]);
    }

    public boolean collectionExists(String name) {
        return db().collectionExists(name);
    }

    public DBCollection collection(String name) {
        return db().getCollection(name);
    }

    /**
     * With ifNotExists set, an existing collection is left alone; without it, an existing
     * collection is an error.
     */
    public void createCollection(boolean ifNotExists, String name) throws Exception {
        if (collectionExists(name)) {
            if (!ifNotExists) {
                throw new Exception("Collection [" + name + "] already exists.");
            }
        } else {
            db().createCollection(name, new BasicDBObject());
        }
    }

    public void dropCollection(boolean ifExists, String name) throws Exception {
        if (collectionExists(name)) {
            collection(name).drop();
        } else if (!ifExists) {
            throw new Exception("Collection [" + name + "] does not exist.");
        }
    }

    /**
     * Needs a client from a successful isConnected; after close, client is null and every method
     * built on db throws a NullPointerException.
     */
    private DB db() {
        return client.getDB(databaseName);
    }
}
