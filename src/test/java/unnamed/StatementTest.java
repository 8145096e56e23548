/*
 * Runs scripts through FieldNameUtil against an in-process MongoServer and compares what comes
 * back, either as String.valueOf of the rows or as an exception message. The server starts once on
 * a free port with a user and password. Before every test a fresh FieldNameUtil connects with USE
 * and rebuilds the items collection with four documents, so each test starts from the same data.
 * Statements run through executeStatements and are disected through disectStatements, with a null
 * cursor for the whole script unless a cursor picks out one statement. The connection that USE
 * opens is held in DbConnection.current between statements.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.bwaldvogel.mongo.MongoServer;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import mongostandin.MongoStandIn;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Every statement through FieldNameUtil, behind the expiry check, against the MongoDB stand-in.
 */
public class StatementTest {

    private static MongoServer server;
    private static int port;
    private FieldNameUtil util;

    @BeforeClass
    public static void startStandIn() throws Exception {
        // Binding port 0 lets the system pick a free port. The socket is closed right away so the
        // server can bind that same port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // These are the user and password that the USE ... USER ... PASSWORD test signs in with.
        server = MongoStandIn.start(port, "ann", "secret");
    }

    @AfterClass
    public static void stopStandIn() {
        server.shutdownNow();
    }

    @Before
    public void fillItems() throws Exception {
        util = new FieldNameUtil();
        // Later expected rows are worked out from these four documents. apple and pear are fruit
        // with a qty. leek is veg with tags and no qty. kale is veg, stores price as null and has
        // an info sub-document.
        run(use("") + "; DROP COLLECTION IF EXISTS items; CREATE COLLECTION items;"
            + "INSERT INTO items VALUES {name: 'apple', kind: 'fruit', price: 3, qty: 10};"
            + "INSERT INTO items VALUES {name: 'pear', kind: 'fruit', price: 4.5, qty: 2};"
            + "INSERT INTO items VALUES {name: 'leek', kind: 'veg', price: 2, tags: ['green']};"
            + "INSERT INTO items VALUES {name: 'kale', kind: 'veg', price: null, info: {origin: 'NL'}}");
    }

    private static String use(String rest) {
        // The rest is appended after the DATABASE clause, so it can add USER and PASSWORD, or end
        // the USE with a semicolon and add further statements.
        return "USE HOST '127.0.0.1' PORT " + port + " DATABASE 'shop'" + rest;
    }

    private String run(String script) throws Exception {
        // A null cursor runs the whole script. String.valueOf of the result prints each row as
        // JSON with unquoted keys, with rows separated by a comma and a space.
        return String.valueOf(util.executeStatements(script, null));
    }

    private void assertFails(String script, String message) {
        try {
            run(script);
            fail(script);
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
        }
    }

    /**
     * Turns each DisectionEntry into its title, a colon and its trimmed text, so tests can compare
     * or search plain strings.
     */
    private List<String> disect(String script) throws Exception {
        List<String> titles = new ArrayList<String>();
        for (DisectionEntry entry : (List<DisectionEntry>) util.disectStatements(script, null)) {
            titles.add(entry.title + ": " + entry.text.trim());
        }
        return titles;
    }

    private void assertDisectFails(String script, String message) {
        try {
            util.disectStatements(script, null);
            fail(script);
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
        }
    }

    /**
     * Builds a selection that starts and ends at the same point, like a caret at that line and
     * column, both counted from 0.
     */
    private static CursorPosition cursor(int line, int column) {
        CursorPosition cursor = new CursorPosition();
        cursor.startLine = cursor.endLine = line;
        cursor.startColumn = cursor.endColumn = column;
        return cursor;
    }

    @Test
    public void executeAndDisectRefuseWithTheExpiryMessage() {
        String expired = "This version has expired.  Please goto https://updates.example/downloads or email support@updates.example for updates.";
        try {
            // execute and disect stop with the expiry message before running anything.
            // executeStatements and disectStatements, used everywhere else here, go on to run the
            // script.
            util.execute(use("; SHOW COLLECTIONS"), null);
            fail();
        } catch (Exception e) {
            assertEquals(expired, e.getMessage());
        }
        try {
            util.disect("DELETE FROM items WHERE a = 1", null);
            fail();
        } catch (Exception e) {
            assertEquals(expired, e.getMessage());
        }
    }

    @Test
    public void useSignsInAndChecksItsPort() throws Exception {
        assertEquals("[{name:\"items\"}]", run(use(" USER 'ann' PASSWORD 'secret'; SHOW COLLECTIONS")));
        // A wrong password fails at connecting, and the message gives the host, port and database.
        assertFails(use(" USER 'ann' PASSWORD 'wrong'; SHOW COLLECTIONS"), "Could not connect to MongoDB [127.0.0.1:" + port + "/shop].");
        // 70000 is above 65535, the largest TCP port number, and USE rejects it with its own
        // message.
        assertFails("USE HOST '127.0.0.1' PORT 70000 DATABASE 'shop'", "Invalid port number [70000].");
        // Closing and clearing the current connection leaves no USE in effect; the next test's
        // fillItems sets one up again.
        DbConnection.current().close();
        DbConnection.setCurrent(null);
        assertFails("SHOW COLLECTIONS", "USE statement not encountered.");
    }

    @Test
    public void collectionsAreCreatedAndDropped() throws Exception {
        // IF NOT EXISTS passes over the existing items without an error, and SHOW COLLECTIONS
        // lists items and then other.
        assertEquals("[{name:\"items\"}, {name:\"other\"}]", run("CREATE COLLECTION IF NOT EXISTS items; CREATE COLLECTION other; SHOW COLLECTIONS"));
        assertFails("CREATE COLLECTION items", "Collection [items] already exists.");
        assertEquals("[{name:\"items\"}]", run("DROP COLLECTION other; DROP COLLECTION IF EXISTS other; SHOW COLLECTIONS"));
        assertFails("DROP COLLECTION other", "Collection [other] does not exist.");
    }

    @Test
    public void insertUpdateAndDeleteGiveTheirCounts() throws Exception {
        // The two veg documents match. price is replaced, tags is set, and the dotted info.origin
        // reaches into the sub-document.
        assertEquals("[{count:2}]", run("UPDATE items SET price = 5, tags = ['x'], info.origin = 'BE' WHERE kind = 'veg'"));
        // _id and kind are stripped before comparing. Fields that $set adds come after the
        // existing ones, so leek ends with info and kale ends with tags.
        assertEquals("[{name:\"leek\",price:5,tags:[\"x\"],info:{origin:\"BE\"}}, {name:\"kale\",price:5,info:{origin:\"BE\"},tags:[\"x\"]}]",
            run("SELECT * FROM items WHERE price = 5").replaceAll("_id:\\{\\$oid:\"\\w+\"\\},|kind:\"veg\",", ""));
        assertEquals("[{count:2}]", run("DELETE FROM items WHERE price = 5"));
        // Only apple and pear are left after the first DELETE, and a DELETE with no WHERE removes
        // both of them.
        assertEquals("[{count:2}]", run("DELETE FROM items"));
        assertFails("INSERT INTO nothing VALUES {a: 1}", "Collection [nothing] does not exist.");
        assertFails("UPDATE nothing SET a = 1", "Collection [nothing] does not exist.");
        assertFails("DELETE FROM nothing", "Collection [nothing] does not exist.");
        assertFails("SELECT * FROM nothing", "Collection [nothing] does not exist.");
    }

    @Test
    public void selectFiltersSortsAndPages() throws Exception {
        // price > 2 keeps pear at 4.5 and apple at 3, and leaves out leek at 2 and kale with null.
        assertEquals("[{n:\"pear\",price:4.5}, {n:\"apple\",price:3}]", run("SELECT name AS n, price FROM items WHERE price > 2 ORDER BY price DESC"));
        assertEquals("[{name:\"pear\"}, {name:\"kale\"}]", run("SELECT name FROM items WHERE name LIKE 'p%' OR (kind = 'veg' AND price IS NULL)"));
        // NOT REGEXP ^[ak] drops apple and kale, and qty NOT EXISTS drops pear, which leaves leek.
        assertEquals("[{name:\"leek\"}]", run("SELECT name FROM items WHERE name NOT REGEXP '^[ak]' AND qty NOT EXISTS"));
        // IN (2, 3) matches apple and leek. Sorted by name, SKIP 1 passes over apple and LIMIT 1
        // keeps leek.
        assertEquals("[{name:\"leek\"}]", run("SELECT name FROM items WHERE price IN (2, 3) ORDER BY name LIMIT 1 SKIP 1"));
        // Each term narrows the set: NOT LIKE %e drops apple, IS NOT NULL drops kale and kind <>
        // veg drops leek. pear, with qty 2, fits all three qty bounds.
        assertEquals("[{name:\"pear\"}]", run("SELECT name FROM items WHERE name NOT LIKE '%e' AND price IS NOT NULL"
            + " AND price NOT IN (3) AND qty EXISTS AND kind <> 'veg' AND qty <= 2 AND qty >= 2 AND qty < 3"));
        assertEquals("[{origin:\"NL\"}]", run("SELECT info.origin AS origin FROM items WHERE info.origin REGEXP 'N'"));
        // SELECT * returns the whole document, with _id first.
        assertTrue(run("SELECT * FROM items ORDER BY name DESC LIMIT 1").matches("\\[\\{_id:\\{\\$oid:\"\\w+\"\\},name:\"pear\",.*"));
        assertFails("SELECT * FROM items LIMIT -1", "Invalid limit [-1].");
        run("INSERT INTO items VALUES {name: 'caf\u00e9', price: 0.0001, qty: 12345678.5}");
        // Non-ASCII text prints as a Unicode escape, and both the small and the large number print
        // in plain decimal form.
        assertEquals("[{name:\"caf\\u00e9\",price:0.0001,qty:12345678.5}]", run("SELECT name, price, qty FROM items WHERE name = 'caf\u00e9'"));
    }

    @Test
    public void aggregatesGiveTheSameRowsByMapReduceAndByThePipeline() throws Exception {
        // Worked rows: for fruit, the total is 3 + 4.5 = 7.5, the average qty is (10 + 2) / 2 = 6,
        // and prices span 3 to 4.5. For veg, the sum is only leek's 2 because kale's price is
        // null, and since neither has a qty, AVG gives null.
        String all = "SELECT kind, COUNT(*) AS n, SUM(price) AS total, AVG(qty) AS q, MIN(price) AS lo, MAX(price) AS hi FROM items GROUP BY kind";
        // Every document passes the WHERE. HAVING COUNT(price) > 1 keeps fruit, which has two
        // prices, and drops veg, where only leek's price is counted.
        String having = "SELECT kind, COUNT(*) AS n FROM items WHERE price > 0 OR price IS NULL GROUP BY kind HAVING COUNT(price) > 1 ORDER BY name";
        String rows = "[{kind:\"fruit\",n:2,total:7.5,q:6,lo:3,hi:4.5}, {kind:\"veg\",n:2,total:2,q:null,lo:2,hi:2}]";
        assertEquals(rows, run(all));
        assertEquals("[{kind:\"fruit\",n:2}]", run(having));
        assertEquals("[{n:4}]", run("SELECT COUNT(*) AS n FROM items"));
        // After this option, the same statements go through the aggregation pipeline instead of
        // map-reduce and must still give the same rows.
        run("OPTION USE AGGREGATION FRAMEWORK");
        assertEquals(rows, run(all));
        assertEquals("[{kind:\"fruit\",n:2}]", run(having));
        // With the pipeline, GROUP BY cannot return whole documents.
        assertFails("SELECT * FROM items GROUP BY kind", "MongoDB aggregation framework does not support selecting the entire document.");
    }

    @Test
    public void optionsChangeTheResults() throws Exception {
        String avg = "SELECT kind, AVG(qty) AS q FROM items GROUP BY kind";
        assertEquals("[{kind:\"fruit\",q:6}, {kind:\"veg\",q:null}]", run(avg));
        // With the empty-result option, AVG over veg, which has no qty, gives 0 instead of null.
        assertEquals("[{kind:\"fruit\",q:6}, {kind:\"veg\",q:0}]", run("OPTION NO DATA AVG SUM RESULT ZERO;" + avg));
        // By default, = NULL also matches a missing field, so leek and kale, neither of which has
        // a qty, both match.
        assertEquals("[{name:\"leek\"}, {name:\"kale\"}]", run("SELECT name FROM items WHERE qty = NULL"));
        // With strict compare, only a stored null would match, and no document stores qty as null.
        assertEquals("[]", run("OPTION STRICT NULL COMPARE ON; SELECT name FROM items WHERE qty = NULL"));
        // kale is the only match, because it stores price as null and every other document has a
        // price.
        assertEquals("[{name:\"kale\"}]", run("SELECT name FROM items WHERE price = NULL"));
        run("OPTION USE AGGREGATION FRAMEWORK");
        String group = "SELECT kind FROM items GROUP BY kind";
        // By default the pipeline sorts on the GROUP BY fields; turning the option off removes the
        // $sort stage.
        assertTrue(disect(group).get(0).contains("{ \"$sort\" : { \"kind\" : 1}}"));
        run("OPTION AUTO ORDER BY GROUP BY FIELDS OFF");
        assertTrue(!disect(group).get(0).contains("$sort"));
    }

    @Test
    public void cursorPicksTheStatementUnderIt() throws Exception {
        String script = "SELECT name FROM items WHERE kind = 'veg';\nSELECT name FROM items WHERE price > 4;\n\n# end\n";
        assertEquals("[{name:\"leek\"}, {name:\"kale\"}]", String.valueOf(util.executeStatements(script, cursor(0, 3))));
        assertEquals("[{name:\"pear\"}]", String.valueOf(util.executeStatements(script, cursor(1, 38))));
        try {
            util.executeStatements(script, cursor(3, 1));
            fail();
        } catch (Exception e) {
            assertEquals("Cursor is not on an statement.", e.getMessage());
        }
    }

    @Test
    public void disectShowsWhatEachStatementBecomes() throws Exception {
        String where = "WHERE expression JSON: { \"name\" : \"x\"}";
        // UPDATE, DELETE and a plain SELECT each yield only the WHERE JSON.
        assertEquals("[" + where + "]", disect("UPDATE items SET a = 1 WHERE name = 'x'").toString());
        assertEquals("[" + where + "]", disect("DELETE FROM items WHERE name = 'x'").toString());
        assertEquals("[" + where + "]", disect("SELECT a FROM items WHERE name = 'x'").toString());
        // A grouped SELECT with HAVING yields five entries in order: the WHERE JSON, the map,
        // reduce and finalize functions, and the HAVING JSON, which uses the alias total as its
        // field.
        List<String> mapReduce = disect("SELECT kind, SUM(price) AS total FROM items WHERE name = 'x' GROUP BY kind HAVING total > 1");
        assertEquals(5, mapReduce.size());
        assertEquals(where, mapReduce.get(0));
        assertTrue(mapReduce.get(1).startsWith("Javascript map function: function()"));
        assertTrue(mapReduce.get(2).startsWith("Javascript reduce function: function(key, values)"));
        assertTrue(mapReduce.get(3).startsWith("Javascript finalize function: function(key, values)"));
        assertEquals("HAVING expression JSON: { \"total\" : { \"$gt\" : 1}}", mapReduce.get(4));
        run("OPTION USE AGGREGATION FRAMEWORK");
        // The pipeline is disected as a single entry that starts with the $group stage, where the
        // group key is named zz0 rather than kind.
        List<String> pipeline = disect("SELECT kind, SUM(price) AS total FROM items GROUP BY kind");
        assertEquals(1, pipeline.size());
        assertTrue(pipeline.get(0).startsWith("Aggregation framework pipeline: { \"$group\" : { \"_id\" : { \"zz0\" : \"$kind\"}"));
        // With no WHERE and no aggregation, there is nothing to show.
        assertDisectFails("SELECT * FROM items", "Statement has no disectable contents.");
        assertDisectFails("# nothing", "Only aggregating SELECT statements or SELECT, UPDATE or DELETE statements with WHERE clauses can be disected.");
        assertDisectFails("DELETE FROM a; DELETE FROM b", "Only one statement can be disected at a time.");
    }
}
