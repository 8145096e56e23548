// Stands in for a MongoDB server, which can't be had here. It serves de.bwaldvogel's in-memory
// mongo-java-server on 127.0.0.1 and adds what the 2.x driver calls and that server lacks: aggregate
// answered inline, mapreduce run with Rhino, and MONGODB-CR sign-in (getnonce, authenticate).
// Start: MongoStandIn [port [user password]], port 27017 when none is given.
package mongostandin;

import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.MongoDatabase;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;

import io.netty.channel.Channel;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/**
 * Answers MongoDB commands from an in-memory backend. handleCommand takes over aggregate without a
 * cursor, mapreduce, getnonce and authenticate, and passes every other command to the backend.
 * mapreduce runs the map, reduce and finalize sources in Rhino and converts documents to
 * JavaScript objects and back.
 */
public final class MongoStandIn extends MemoryBackend {

    private final String user;
    private final String password;
    private final Map<Channel, String> nonces = new ConcurrentHashMap<>();

    private MongoStandIn(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public static MongoServer start(int port, String user, String password) {
        MongoServer server = new MongoServer(new MongoStandIn(user, password));
        server.bind("127.0.0.1", port);
        return server;
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
        start(port, args.length > 2 ? args[1] : null, args.length > 2 ? args[2] : null);
        System.out.println("MongoDB stand-in listening on 127.0.0.1:" + port);
    }

    @Override
    public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
        if (command.equals("aggregate") && !query.containsKey("cursor")) {
            Document withCursor = new Document(query).append("cursor", new Document("batchSize", Integer.MAX_VALUE));
            Document cursor = (Document) super.handleCommand(channel, databaseName, command, withCursor).get("cursor");
            return new Document("result", cursor.get("firstBatch")).append("ok", 1.0);
        }
        if (command.equalsIgnoreCase("mapreduce")) {
            return mapReduce(databaseName, query);
        }
        if (command.equals("getnonce")) {
            String nonce = new BigInteger(64, new SecureRandom()).toString(16);
            nonces.put(channel, nonce);
            return new Document("nonce", nonce).append("ok", 1.0);
        }
        if (command.equals("authenticate")) {
            String key = md5(nonces.remove(channel) + user + md5(user + ":mongo:" + password));
            if (user == null || !user.equals(query.get("user")) || !key.equals(query.get("key"))) {
                throw new MongoServerError(18, "AuthenticationFailed", "auth failed");
            }
            // Other commands are answered whether or not this sign-in happened, unlike a MongoDB
            // server started with authentication on, which rejects them first. Only the one user
            // given at start is accepted, whatever the database.
            return new Document("dbname", databaseName).append("user", user).append("ok", 1.0);
        }
        return super.handleCommand(channel, databaseName, command, query);
    }

    // Runs map on each matching document, reduce on the values of each key that has several, then finalize,
    // and replaces the output collection with {_id: key, value: value} documents.
    private Document mapReduce(String databaseName, Document query) {
        MongoDatabase database = resolveDatabase(databaseName);
        MongoCollection<?> input = database.resolveCollection((String) query.get("mapreduce"), false);
        // Only an out document with replace is read here. MongoDB also takes a plain collection
        // name and the inline, merge and reduce modes.
        String out = (String) ((Document) query.get("out")).get("replace");
        // The sort and limit options are ignored here, unlike MongoDB, which applies them to the
        // input before map.
        Object filter = query.get("query");
        Iterable<Document> documents = input == null ? Collections.emptyList()
            : input.handleQuery(filter instanceof Document ? (Document) filter : new Document());
        Map<Object, List<Object>> emitted = new LinkedHashMap<>();
        List<Document> results = new ArrayList<>();
        int inputCount = 0;
        int emitCount = 0;
        Context cx = Context.enter();
        try {
            Scriptable scope = cx.initStandardObjects();
            if (query.get("scope") instanceof Document) {
                for (Map.Entry<String, Object> e : ((Document) query.get("scope")).entrySet()) {
                    ScriptableObject.putProperty(scope, e.getKey(), toJs(cx, scope, e.getValue()));
                }
            }
            ScriptableObject.putProperty(scope, "emit", new BaseFunction() {
                @Override
                public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    emitted.computeIfAbsent(toJava(args[0]), k -> new ArrayList<>()).add(args[1]);
                    return Undefined.instance;
                }
            });
            Function map = function(cx, scope, query, "map");
            Function reduce = function(cx, scope, query, "reduce");
            Function finalize = function(cx, scope, query, "finalize");
            for (Document document : documents) {
                map.call(cx, scope, (Scriptable) toJs(cx, scope, document), new Object[0]);
                inputCount++;
            }
            for (Map.Entry<Object, List<Object>> e : emitted.entrySet()) {
                Object key = toJs(cx, scope, e.getKey());
                List<Object> values = e.getValue();
                emitCount += values.size();
                Object value = values.size() == 1 ? values.get(0)
                    : reduce.call(cx, scope, scope, new Object[] {key, cx.newArray(scope, values.toArray())});
                if (finalize != null) {
                    value = finalize.call(cx, scope, scope, new Object[] {key, value});
                }
                results.add(new Document("_id", e.getKey()).append("value", toJava(value)));
            }
        } finally {
            Context.exit();
        }
        if (database.resolveCollection(out, false) != null) {
            database.dropCollection(out, oplog);
        }
        database.createCollectionOrThrowIfExists(out).insertDocuments(results);
        Document counts = new Document("input", inputCount).append("emit", emitCount).append("output", results.size());
        // timeMillis is always 0 here, where MongoDB reports the time spent.
        return new Document("result", out).append("timeMillis", 0).append("counts", counts).append("ok", 1.0);
    }

    private static Function function(Context cx, Scriptable scope, Document query, String name) {
        Object source = query.get(name);
        return source == null ? null : cx.compileFunction(scope, source.toString(), name, 1, null);
    }

    private static Object toJs(Context cx, Scriptable scope, Object value) {
        if (value instanceof Map) {
            Scriptable object = cx.newObject(scope);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                ScriptableObject.putProperty(object, (String) e.getKey(), toJs(cx, scope, e.getValue()));
            }
            return object;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object o : (List<?>) value) {
                list.add(toJs(cx, scope, o));
            }
            return cx.newArray(scope, list.toArray());
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        return value instanceof String || value instanceof Boolean || value == null ? value : Context.javaToJS(value, scope);
    }

    private static Object toJava(Object value) {
        if (value instanceof NativeArray) {
            List<Object> list = new ArrayList<>();
            for (Object o : (NativeArray) value) {
                list.add(toJava(o));
            }
            return list;
        }
        if (value instanceof Wrapper) {
            return ((Wrapper) value).unwrap();
        }
        if (value instanceof ScriptableObject && !(value instanceof Function)) {
            ScriptableObject object = (ScriptableObject) value;
            Document document = new Document();
            for (Object id : object.getIds()) {
                Object property = ScriptableObject.getProperty(object, id.toString());
                if (!(property instanceof Undefined) && !(property instanceof Function)) {
                    document.put(id.toString(), toJava(property));
                }
            }
            return document;
        }
        if (value instanceof CharSequence) {
            return value.toString();
        }
        return value instanceof Undefined ? null : value;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
