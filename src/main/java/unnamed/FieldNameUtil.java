/*
 * Parses MongoSQL scripts with a grammar loaded from the classpath, then either runs their
 * statements against MongoDB or shows the queries they would issue. Both execute and disect take
 * the lock, parse the script into statements, optionally narrow them to the one under a
 * CursorPosition, and dispatch on the statement kind. Static helpers pull the select fields, FROM
 * collection, WHERE, GROUP BY, HAVING, ORDER BY, LIMIT and SKIP parts out of parse nodes and feed
 * them to SelectCursor, UpdateContext and DeleteContext. A USE statement must run before any
 * database statement, because it installs the DbConnection.current that openConnection hands to
 * every other statement. Option statements change queryOptions, which all later statements on this
 * instance read.
 */
package unnamed;

import com.mongodb.AggregationOutput;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MapReduceCommand;
import com.mongodb.util.JSON;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Parses MongoSQL scripts and executes or disects their statements against MongoDB.
 */
public final class FieldNameUtil {

    /**
     * Built once in the constructor from the grammar text and used by parse for every script.
     */
    private SqlParser parser;

    /**
     * Shared by every statement run on this instance: option statements overwrite its fields, and
     * later select, update, delete and disect calls read them, so a setting lasts across execute
     * calls until another option statement changes it.
     */
    private QueryOptions queryOptions;
    /**
     * Monitor taken by execute and disect, so on one instance scripts run one at a time and
     * queryOptions changes only between statements of the running script.
     */
    private Object lock = new Object();

    /**
     * Reads the grammar from the classpath resource and builds the parser from its text; any
     * failure here is only printed to standard error and construction carries on.
     */
    public FieldNameUtil() {
        try {
            InputStream in = getClass().getResourceAsStream("/MongoSQLGrammar.xml");
            String def = new String(TextUtil.readAllBytes(in));
            parser = new SqlParser(def);

        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
        // Options start from the QueryOptions defaults and change only through option statements.
        queryOptions = new QueryOptions();
    }

    // Joins the names of the "unreservedName" children with dots.
    static String dottedName(ParseNode node) {
        List<ParseNode> list = node.getList("unreservedName");
        String s = "";
        for (ParseNode p : list) {
            Token t = (Token) p.get("Name");
            // A dot goes only between names, so children a, b and c give "a.b.c", one child gives
            // its name alone, and an empty list gives an empty string.
            if (s.length() > 0) {
                s += ".";
            }
            s += t.text;
        }
        return s;
    }

    /**
     * Returns a field name for the given parse node.
     * @param node A node containing a field name.
     * @return The dotted field name.
     */
    public static String fieldName(ParseNode node) {
        return dottedName(node);
    }

    private static String collectionName(ParseNode node) {
        return dottedName(node);
    }

    /**
     * Builds one SelectField per selectExpression child, each holding an aggregate function name
     * or null, a field name, and an alias or null.
     */
    private static List selectFields(ParseNode node) {
        String fieldName = null;
        List<SelectField> selectFields = new ArrayList<SelectField>();
        List<ParseNode> list = node.getList("selectExpression");
        for (ParseNode n : list) {
            ParseNode selectExpression;

            // The bare star form and the COUNT(*) form both set the field name "*"; otherwise the
            // node is either a plain field with an optional AS or an aggregate call on a field.
            if ((selectExpression = (ParseNode) n.get("star")) != null) {
                fieldName = "*";
            }
            else if ((selectExpression = (ParseNode) n.get("countStarAndAs")) != null) {
                fieldName = "*";
            }
            else if ((selectExpression = (ParseNode) n.get("fieldNameAndPossibleAs")) == null) {
                selectExpression = (ParseNode) n.get("aggregateFunctionAndFieldNameAndAs");
            }

            String aggregateFunction = null;
            Token t;
            // A Name token directly under the expression is taken as the aggregate function; plain
            // fields have none and keep null.
            if ((t = (Token) selectExpression.get("Name")) != null) {
                aggregateFunction = t.text;
            }


            ParseNode fieldNameNode;
            // A fieldName child, when present, overrides any field name set above.
            if ((fieldNameNode = (ParseNode) selectExpression.get("fieldName")) != null) {
                fieldName = fieldName(fieldNameNode);
            }

            // See if the expression has an AS name.
            String alias = null;
            // The alias is the dotted fieldName inside the AS part.
            if ((fieldNameNode = (ParseNode) selectExpression.get("asSpecification")) != null) {
                alias = fieldName((ParseNode) fieldNameNode.get("fieldName"));
            }

            selectFields.add(new SelectField(aggregateFunction, fieldName, alias));
        }
        return selectFields;
    }

    /**
     * Follows fromSpecification, fromExpression and collectionName in turn and joins the
     * collection name's parts with dots.
     */
    private static String fromTable(ParseNode node) {
        ParseNode t = (ParseNode) node.get("fromSpecification");
        t = (ParseNode) t.get("fromExpression");
        t = (ParseNode) t.get("collectionName");
        return dottedName(t);
    }

    /**
     * Returns the expression inside the WHERE part, or null when the statement has no WHERE part.
     */
    private static ParseNode whereExpression(ParseNode node) {
        ParseNode whereExpression = (ParseNode) node.get("whereSpecification");
        if (whereExpression != null) {
            whereExpression = (ParseNode) whereExpression.get("expression");
        }
        return whereExpression;
    }

    /**
     * Returns null rather than an empty list when there is no GROUP BY, so callers can tell the
     * two apart; otherwise the dotted field names in source order.
     */
    private static List groupByFields(ParseNode node) {
        ParseNode p;
        if ((p = (ParseNode) node.get("groupBySpecification")) == null) {
            return null;
        }
        List fieldNames = new ArrayList();
        List<ParseNode> list = p.getList("fieldName");
        for (ParseNode t : list) {
            fieldNames.add(fieldName(t));
        }
        return fieldNames;
    }

    /**
     * HAVING is looked for only inside the GROUP BY part, so null comes back both when there is no
     * GROUP BY and when a GROUP BY has no HAVING.
     */
    private static ParseNode havingExpression(ParseNode node) {
        ParseNode p;
        if ((p = (ParseNode) node.get("groupBySpecification")) != null) {
            if ((p = (ParseNode) p.get("havingSpecification")) != null) {
                p = (ParseNode) p.get("expression");
                return p;
            }
        }
        return null;
    }

    /**
     * As with groupByFields, null means there is no ORDER BY part. Each item resolves to one of
     * three shapes: COUNT(*) gives function "COUNT" and field "*", an aggregate call gives its
     * Name token's text and its field, and a plain field gives a null function.
     */
    private static List orderByItems(ParseNode node) {
        ParseNode p;
        if ((p = (ParseNode) node.get("orderBySpecification")) == null) {
            return null;
        }
        List orderByItems = new ArrayList();
        List<ParseNode> list = p.getList("orderByExpression");
        for (ParseNode expression : list) {
            p = (ParseNode) expression.get("countStarOrAggregateFunctionAndFieldNameOrFieldName");
            ParseNode ps;
            String aggregateFunction;
            String fieldName;
            if (p.get("countStar") != null) {
                aggregateFunction = "COUNT";
                fieldName = "*";
            }
            else if ((ps = (ParseNode) p.get("aggregateFunctionAndFieldName")) == null) {
                aggregateFunction = null;
                ps = (ParseNode) p.get("fieldName");
                fieldName = fieldName(ps);
            }
            else {
                aggregateFunction = ((Token) ps.get("Name")).text;
                ps = (ParseNode) ps.get("fieldName");
                fieldName = fieldName(ps);
            }
            int direction;

            // With no sort order the item is ascending; a sort-order token whose text equals "ASC"
            // exactly is ascending, and any other text is descending.
            if ((ps = (ParseNode) expression.get("sortOrder")) == null) {
                direction = OrderByItem.ASCENDING;
            }
            else {
                Token t = (Token) ps.get("Name");
                if (t.text.equals("ASC")) {
                    direction = OrderByItem.ASCENDING;
                }
                else {
                    direction = OrderByItem.DESCENDING;
                }
            }
            orderByItems.add(new OrderByItem(aggregateFunction, fieldName, direction));
        }
        return orderByItems;
    }


    /**
     * Returns -1 to mark that there is no LIMIT part. The NumberConstant is cast to int and
     * compared back, so 2.5 (cast to 2) or a value beyond int range fails the comparison and
     * throws, as does a negative value.
     */
    private static int limitValue(ParseNode node) throws Exception {
        ParseNode p;
        if ((p = (ParseNode) node.get("limitSpecification")) == null) {
            return -1;
        }
        Token t;
        t = (Token) p.get("NumberConstant");
        int limit = (int) t.numericValue;
        if (limit != t.numericValue || limit < 0) {
            throw new Exception("Invalid limit [" + t.text + "].");
        }
        return limit;
    }

    /**
     * Same rules as limitValue: -1 when there is no SKIP part, and fractional, out-of-range or
     * negative counts throw.
     */
    private static int skipValue(ParseNode node) throws Exception {
        ParseNode p;
        if ((p = (ParseNode) node.get("skipSpecification")) == null) {
            return -1;
        }
        Token t;
        t = (Token) p.get("NumberConstant");
        int skip = (int) t.numericValue;
        if (skip != t.numericValue || skip < 0) {
            throw new Exception("Invalid skip [" + t.text + "].");
        }
        return skip;
    }

    /**
     * Writes one JSON value node as JSON text into sb, recursing through arrays and objects.
     * Booleans are written as true or false, numbers keep their source text, strings are requoted
     * with JsonCodec.quoteString, and any bare Name token is written as null.
     */
    private static void appendValue(ParseNode json, StringBuilder sb) {

        Token t;
        ParseNode array;
        if ((t = (Token) json.get("BooleanConstant")) != null) {
            sb.append(t.booleanValue ? "true" : "false");
        }
        else if ((t = (Token) json.get("NumberConstant")) != null) {
            sb.append(t.text);
        }
        else if ((t = (Token) json.get("StringConstant")) != null) {
            sb.append(JsonCodec.quoteString(t.text, false, true));
        }
        else if ((t = (Token) json.get("Name")) != null) {
            sb.append("null");
        }
        else if ((array = (ParseNode) json.get("jsonArray")) != null) {
            sb.append("[");
            List<ParseNode> jsonValues = array.getList("json");
            int n = jsonValues.size();
            for (int i = 0; i < n; i++) {
                ParseNode jsonValue = jsonValues.get(i);
                if (i > 0) {
                    sb.append(",");
                }
                appendValue(jsonValue, sb);
            }
            sb.append("]");
        }
        else {
            // A node that matched none of the cases above is treated as an object.
            appendJsonObject((ParseNode) json.get("jsonObject"), sb);
        }
    }

    /**
     * Field names and values are separate child lists paired by index, and the loop counts the
     * values, so both lists must have the same length. Each name comes from a Name token or, when
     * there is none, a StringConstant, and is quoted either way. For example a: 1, b: [true, c]
     * becomes an object with a set to 1 and b set to an array of true and null.
     */
    private static void appendJsonObject(ParseNode json, StringBuilder sb) {
        sb.append("{");
        List<ParseNode> jsonFieldNames = json.getList("jsonFieldName");
        List<ParseNode> jsonValues = json.getList("json");
        int n = jsonValues.size();
        for (int i = 0; i < n; i++) {
            ParseNode jsonFieldName = jsonFieldNames.get(i);
            ParseNode jsonValue = jsonValues.get(i);
            if (i > 0) {
                sb.append(",");
            }
            Token t;
            if ((t = (Token) jsonFieldName.get("Name")) == null) {
                t = (Token) jsonFieldName.get("StringConstant");
            }
            sb.append(JsonCodec.quoteString(t.text, false, true));
            sb.append(":");
            appendValue(jsonValue, sb);
        }
        sb.append("}");
    }

    /**
     * Keeps each statement whose token range surrounds the cursor. A statement the cursor is
     * partly outside of, but whose lines the cursor stays within, is kept as a fallback. The
     * fallback is used only when no statement surrounds the cursor, and more than one fallback
     * throws because the choice would be ambiguous.
     */
    private static List filterByCursor(List statements, CursorPosition cursor) throws Exception {

        List filtered = new ArrayList();
        List overlapping = new ArrayList();

        for (Object o : statements) {
            ParseNode statement = (ParseNode) o;

            int[] range = tokenRange(statement);
            // range[0..1] is the start line and column.
            // range[2..3] is the end line and column.

            // Does the statement clearly not surround the cursor?
            boolean cursorBeforeStart = (cursor.startLine < range[0] || (cursor.startLine == range[0] && cursor.startColumn < range[1]));
            boolean cursorAfterEnd = (cursor.endLine > range[2] || (cursor.endLine == range[2] && cursor.endColumn > (range[3] + 1)));
            if (cursorBeforeStart || cursorAfterEnd) {

                // Is the cursor still within the statement's lines?
                if (cursor.startLine >= range[0] && cursor.endLine <= range[2]) {
                    overlapping.add(statement);
                }
            }
            else {
                filtered.add(statement);
            }
        }

        // When any statement surrounds the cursor, fallbacks are ignored; when there are neither,
        // the empty list goes back and the caller reports that the cursor is not on a statement.
        if (filtered.size() == 0 && overlapping.size() > 0) {
            if (overlapping.size() > 1) {
                throw new Exception("Unable to determine for certain which statement you mean.");
            }
            filtered.add(overlapping.get(0));
        }

        return filtered;
    }

    /**
     * Returns startLine, startColumn, endLine and endColumn: the earliest token start and the
     * latest token end among the statement's tokens. Tokens whose line is -1 are skipped, so a
     * statement with no positioned tokens gets -1 for all four values.
     */
    private static int[] tokenRange(ParseNode statement) {
        // Find the range of lines and columns on which this statement resides.

        int startLine = -1;
        int startCol = -1;
        int endLine = -1;
        int endCol = -1;

        for (Token t : (List<Token>) tokensOf(statement)) {
            if (t.line == -1) {
                continue;
            }

            // Is the token before what we have seen?
            boolean before = (startLine == -1 ? true : (t.line < startLine || (t.line == startLine && t.column < startCol)));
            if (before) {
                startLine = t.line;
                startCol = t.column;
            }

            // Is the token after what we have seen?
            boolean after = (endLine == -1 ? true : (t.endLine > endLine || (t.endLine == endLine && t.endColumn > endCol)));
            if (after) {
                endLine = t.endLine;
                endCol = t.endColumn;
            }
        }
        int[] range = new int[] {
            startLine, startCol, endLine, endCol
        };
        return range;
    }

    /**
     * Returns a list of the tokens produced by a statement.
     * @param statement The statement to decompose into a list of tokens
     * @return The list of tokens produced by the statement.
     */
    public static List tokensOf(ParseNode statement) {
        // Tokens come out depth first, in the order of each node's values, which is the order
        // range and position checks walk them.
        List list = new ArrayList();
        collectTokens(statement, list);
        return list;
    }

    /**
     * Descends into each child node before moving on to the next value. Each token's parent is set
     * to the node that directly holds it, so calling tokensOf also rewrites the parent of every
     * token it collects.
     */
    private static void collectTokens(ParseNode statement, List list) {
        for (int i = 0, n = statement.size(); i < n; i++) {
            Object o = statement.valueAt(i);
            if (o instanceof ParseNode) {
                collectTokens((ParseNode) o, list);
            }
            else if (o instanceof Token) {
                Token t = (Token) o;
                t.parent = statement;
                list.add(t);
            }
        }
    }

    /**
     * Parses the source.
     * @param source The source to parse.
     * @param oneProduction Passed on to the parser.
     * @param productionName The production to start from, such as "script".
     * @return the parsed statement.
     */
    public final ParseNode parse(String source, boolean oneProduction, String productionName) {
        return parser.parse(source, oneProduction, productionName);
    }


    /**
     * Executes the MongoSQL in the script.
     * @param script The script to execute.
     * @param cursor A cursor into the statement to execute. Optional.
     * When present, only the statement that concurs with this cursor will be executed.
     * @return The result of the last executed statement.
     * @throws Exception When an error occurs.
     */
    public final Object execute(String script, CursorPosition cursor) {
        // Checked exceptions from the statements are rethrown by sneakyThrow unchanged, not
        // wrapped, even though this method declares none. The version expiry check runs under the
        // lock before any parsing.
        try {
            synchronized(lock) {
                TextUtil.checkVersionExpiry();
                return executeStatements(script, cursor);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Executes the script, behind the expiry check.
    Object executeStatements(String script, CursorPosition cursor) throws Exception {
        // The whole script is parsed as one "script" production, and its statement children run in
        // source order.
        List list = parse(script, true, "script").getList("statement");
        if (cursor != null) {
            list = filterByCursor(list, cursor);
        }
        if (list.size() == 0) {
            // An empty script and a cursor that matches no statement get different messages.
            throw new Exception(cursor == null ? "Nothing to execute." : "Cursor is not on an statement.");
        }
        Object result = null;
        for (Object o : list) {
            // Statements without a result leave null behind.
            result = null;
            ParseNode stmtNode = (ParseNode) o;
            ParseNode n;
            if ((n = (ParseNode) stmtNode.get("mongoUseStatement")) != null) {
                ParseNode hostSpecificationNode  = (ParseNode) n.get("hostSpecification");
                String host = ((Token) hostSpecificationNode.get("StringConstant")).text;
                ParseNode portNumberSpecificationNode;
                // -1 marks that no port was given. A given port must be a whole number from 1 to
                // 65535, so 27017 passes while 0, 70000 and 27017.5 throw.
                int port = -1;
                if ((portNumberSpecificationNode = (ParseNode) n.get("portNumberSpecification")) != null) {
                    Token t = (Token) portNumberSpecificationNode.get("NumberConstant");
                    port = (int) t.numericValue;
                    if ((double) port != t.numericValue || port <= 0 || port > 65535) {
                        throw new Exception("Invalid port number [" + t.text + "].");
                    }
                }
                ParseNode databaseNameSpecificationNode = (ParseNode) n.get("databaseNameSpecification");
                String databaseName = ((Token) databaseNameSpecificationNode.get("StringConstant")).text;

                ParseNode userNameSpecificationNode;
                String userName = null;
                String userPassword = null;
                // The password is read only when a user name is given, and in that case the code
                // requires the password part as well.
                if ((userNameSpecificationNode = (ParseNode) n.get("userNameSpecification")) != null) {
                    userName = ((Token) userNameSpecificationNode.get("StringConstant")).text;
                    ParseNode userPasswordSpecificationNode = (ParseNode) n.get("userPasswordSpecification");
                    userPassword = ((Token) userPasswordSpecificationNode.get("StringConstant")).text;
                }

                // The new connection is built before the current one is closed and replaced. Every
                // later statement, in this script or in later ones, reaches it through
                // openConnection.
                DbConnection connection = new DbConnection(host, port, databaseName, userName, userPassword);
                DbConnection old = DbConnection.current();
                if (old != null) {
                    old.close();
                }
                DbConnection.setCurrent(connection);
            }
            else if (stmtNode.get("mongoShowCollectionsStatement") != null) {
                result = showCollections();
            }
            else if ((n = (ParseNode) stmtNode.get("mongoCreateCollectionStatement")) != null) {
                DbConnection connection = openConnection();
                // Unlike insert, update, delete and select, create and drop do not close the
                // connection they obtain.
                boolean ifNotExists = (n.get("ifNotExists") != null);
                String name = collectionName((ParseNode) n.get("collectionName"));
                connection.createCollection(ifNotExists, name);
            }
            else if ((n = (ParseNode) stmtNode.get("mongoDropCollectionStatement")) != null) {
                DbConnection connection = openConnection();
                boolean ifExists = (n.get("ifExists") != null);
                String name = collectionName((ParseNode) n.get("collectionName"));
                connection.dropCollection(ifExists, name);
            }
            else if ((n = (ParseNode) stmtNode.get("mongoInsertStatement")) != null) {
                result = insert(n);
            }
            else if ((n = (ParseNode) stmtNode.get("mongoUpdateStatement")) != null) {
                result = update(n);
            }
            else if ((n = (ParseNode) stmtNode.get("mongoDeleteStatement")) != null) {
                result = delete(n);
            }
            else if ((n = (ParseNode) stmtNode.get("mongoSelectStatement")) != null) {
                result = select(n);
            }
            else if ((n = (ParseNode) stmtNode.get("mongoOptionStatement")) != null) {
                // Each option statement sets one field, and the checks run in order; the final
                // else covers the one remaining option and turns automatic ordering by GROUP BY
                // fields back on.
                if (n.get("optionUseAggregationFramework") != null) {
                    queryOptions.executionMode = ExecutionMode.AggregationFramework;
                }
                else if (n.get("optionUseMapReduce") != null) {
                    queryOptions.executionMode = ExecutionMode.MapReduce;
                }
                else if (n.get("optionNoDataAvgSumResultZero") != null) {
                    queryOptions.emptyResultMode = EmptyResultMode.Zero;
                }
                else if (n.get("optionNoDataAvgSumResultNull") != null) {
                    queryOptions.emptyResultMode = EmptyResultMode.Null;
                }
                else if (n.get("optionStrictNullCompareOff") != null) {
                    queryOptions.strictNullCompare = false;
                }
                else if (n.get("optionStrictNullCompareOn") != null) {
                    queryOptions.strictNullCompare = true;
                }
                else if (n.get("optionAutoOrderByGroupByFieldsOff") != null) {
                    queryOptions.autoOrderByGroupByFields = false;
                }
                else {
                    queryOptions.autoOrderByGroupByFields = true;
                }
            }
        }
        return result;
    }

    /**
     * Disects the MongoSQL in the script.
     * @param script The script to disect.
     * @param cursor A cursor into the statement to disect. Optional.
     * When present, only the statement that concurs with this cursor will be disected.
     * @return The disected parts of the statement.
     * @throws Exception When an error occurs.
     */
    public final List disect(String script, CursorPosition cursor) {
        try {
            synchronized(lock) {
                TextUtil.checkVersionExpiry();
                return disectStatements(script, cursor);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Disects the script, behind the expiry check.
    List disectStatements(String script, CursorPosition cursor) throws Exception {
        // Parsed and filtered as in executeStatements, but exactly one statement must remain.
        List list = parse(script, true, "script").getList("statement");
        if (cursor != null) {
            list = filterByCursor(list, cursor);
        }
        int n = list.size();
        if (n == 0) {
            throw new Exception(cursor == null ? "Only aggregating SELECT statements or SELECT, UPDATE or DELETE statements with WHERE clauses can be disected." : "Cursor is not on an statement.");
        }
        if (n > 1) {
            throw new Exception("Only one statement can be disected at a time.");
        }
        List result = null;
        for (Object o : list) {
            ParseNode stmtNode = (ParseNode) o;
            // The loop runs once, because the checks above leave exactly one statement.
            result =  disectStatement(stmtNode);
        }
        return result;
    }

    /**
     * Builds label and text entries that show the queries a statement would send, without touching
     * the database. UPDATE and DELETE add only their WHERE as match JSON, and what SELECT adds
     * depends on aggregation and execution mode. Any other statement, or one with nothing to show,
     * ends in the exception below.
     */
    private List disectStatement(ParseNode stmtNode) throws Exception {

        List disections = new ArrayList();

        ParseNode n;
        if ((n = (ParseNode) stmtNode.get("mongoUpdateStatement")) != null) {
            ParseNode whereClause;
            if ((whereClause = whereExpression(n)) != null) {
                disections.add(new DisectionEntry("WHERE expression JSON", SelectCursor.buildMatchJson(whereClause, queryOptions) + "\n"));

            }
        }
        else if ((n = (ParseNode) stmtNode.get("mongoDeleteStatement")) != null) {
            ParseNode whereClause;
            if ((whereClause = whereExpression(n)) != null) {
                disections.add(new DisectionEntry("WHERE expression JSON", SelectCursor.buildMatchJson(whereClause, queryOptions) + "\n"));

            }
        }
        else if ((n = (ParseNode) stmtNode.get("mongoSelectStatement")) != null) {
            // The cursor is given a null connection, because only its query-building methods are
            // used here.
            SelectCursor selectCursor = new SelectCursor(
                null,
                queryOptions,
                selectFields(n),
                fromTable(n),
                whereExpression(n),
                groupByFields(n),
                havingExpression(n),
                orderByItems(n),
                limitValue(n),
                skipValue(n));

            ParseNode whereClause;
            if (selectCursor.isAggregate) {
                // MapReduce mode shows the optional WHERE match, the map, reduce and finalize
                // JavaScript, and the optional HAVING match, which are the same pieces select
                // hands to mapReduce. AggregationFramework mode shows the pipeline stages one per
                // line. No other mode adds entries.
                switch (queryOptions.executionMode) {
                    case MapReduce:
                        if ((whereClause = selectCursor.whereClause) != null) {
                            disections.add(new DisectionEntry("WHERE expression JSON", SelectCursor.buildMatchJson(whereClause, queryOptions) + "\n"));
                        }
                        disections.add(new DisectionEntry("Javascript map function", selectCursor.buildMapFunction()));
                        disections.add(new DisectionEntry("Javascript reduce function", selectCursor.buildReduceFunction()));
                        disections.add(new DisectionEntry("Javascript finalize function", selectCursor.buildFinalizeFunction()));
                        if ((whereClause = selectCursor.havingClause) != null) {
                            disections.add(new DisectionEntry("HAVING expression JSON", SelectCursor.buildMatchJson(whereClause, queryOptions) + "\n"));
                        }
                        break;
                    case AggregationFramework:
                        String aggregationPipeline = "";
                        for (DBObject o : (List<DBObject>) selectCursor.buildAggregationPipeline()) {
                            if (aggregationPipeline.length() > 0) {
                                aggregationPipeline += "\n";
                            }
                            aggregationPipeline += o.toString();
                        }
                        disections.add(new DisectionEntry("Aggregation framework pipeline", aggregationPipeline));
                        break;
                }
            }
            else if ((whereClause = selectCursor.whereClause) != null) {
                // A non-aggregate select shows only its WHERE, so one without a WHERE adds
                // nothing.
                disections.add(new DisectionEntry("WHERE expression JSON", SelectCursor.buildMatchJson(whereClause, queryOptions) + "\n"));
            }
        }

        if (disections.size() == 0) {
            throw new Exception("Statement has no disectable contents.");
        }

        return disections;
    }

    /**
     * Each collection name on the current connection becomes one JSON text object holding it under
     * "name", in the order collectionNames returns them.
     */
    private static Object showCollections() throws Exception {
        DbConnection connection = openConnection();
        String[] names = connection.collectionNames();
        int n = names.length;
        List list = new ArrayList();
        for (int i = 0; i < n; i++) {
            String name = names[i];
            JsonObject json = new JsonObject();
            json.put("name", new JsonString(name));
            list.add(JsonCodec.toJson(json));
        }
        return list;
    }

    /**
     * Turns the statement's object literal into JSON text with appendJsonObject, then parses it
     * with the driver's JSON.parse into the DBObject to insert. The reported count is always 1.
     */
    private static Object insert(ParseNode n) throws Exception {
        // Open the connection.
        DbConnection connection = null;
        try {
            connection = openConnection();

            // Extract the parameters from the statement.
            String collectionName = dottedName((ParseNode) n.get("collectionName"));
            ParseNode json = (ParseNode) n.get("jsonObject");
            StringBuilder sb = new StringBuilder();
            appendJsonObject(json, sb);
            String jsonData = sb.toString();

            InsertContext context = new InsertContext(connection, collectionName, jsonData);

            // Make sure the collection exists.

            if (!context.connection.collectionExists(context.collectionName)) {
                throw new Exception("Collection [" + context.collectionName + "] does not exist.");
            }

            // Perform the insert.
            DBCollection collection = context.connection.collection(context.collectionName);
            collection.insert((DBObject) JSON.parse(context.json));
            List list = new ArrayList();
            JsonObject result = new JsonObject();
            result.put("count", new JsonNumber(1.0));
            list.add(JsonCodec.toJson(result));
            return list;

        }
        finally {
            // The connection is closed in the finally block, even when the insert throws.
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * The SET part comes as parallel fieldName and json child lists paired by index. Each value is
     * rendered to JSON text, so SET a = 1, b = [2] gives names a and b with value texts 1 and [2].
     * UpdateContext then applies them to the documents matching the WHERE part, and its count is
     * returned.
     */
    private Object update(ParseNode n) throws Exception {
        // Open the connection.
        DbConnection connection = null;
        try {
            connection = openConnection();

            // Extract the parameters from the statement.
            String collectionName = dottedName((ParseNode) n.get("collectionName"));

            List<ParseNode> fieldNameNodes = n.getList("fieldName");
            List<ParseNode> jsonNodes = n.getList("json");

            int nFields = fieldNameNodes.size();
            List fieldNames = new ArrayList();
            List values = new ArrayList();

            for (int i = 0; i < nFields; i++) {
                ParseNode fieldNameNode = fieldNameNodes.get(i);
                ParseNode jsonNode = jsonNodes.get(i);

                String fieldName = fieldName(fieldNameNode);
                StringBuilder sb = new StringBuilder();
                appendValue(jsonNode, sb);
                String value = sb.toString();

                fieldNames.add(fieldName);
                values.add(value);
            }

            UpdateContext context = new UpdateContext(connection, queryOptions, collectionName, fieldNames, values, whereExpression(n));

            // Update the database.
            int count = context.execute();

            List list = new ArrayList();
            JsonObject result = new JsonObject();
            result.put("count", new JsonNumber(count));
            list.add(JsonCodec.toJson(result));
            return list;

        }
        finally {
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * Removes the documents matching the WHERE part from the FROM collection and returns how many
     * were removed as a JSON count object.
     */
    private Object delete(ParseNode n) throws Exception {
        // Open the connection.
        DbConnection connection = null;
        try {
            connection = openConnection();

            DeleteContext context = new DeleteContext(connection, queryOptions, fromTable(n), whereExpression(n));

            // Make sure the collection exists.
            if (!context.connection.collectionExists(context.tableName)) {
                throw new Exception("Collection [" + context.tableName + "] does not exist.");
            }

            // Build the query.
            BasicDBObject where = SelectCursor.buildMatch(context.whereClause, context.queryOptions, null, null);
            if (where == null) {
                where = new BasicDBObject(); // Match all.
            }

            // Delete the matching documents.
            int count = context.connection.collection(context.tableName).remove(where).getN();

            // Return the results to the caller.
            List list = new ArrayList();
            JsonObject json = new JsonObject();
            json.put("count", new JsonNumber(count));
            list.add(JsonCodec.toJson(json));
            return list;
        }
        finally {
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * Runs one of three paths, chosen by aggregation and execution mode. An aggregate query in
     * AggregationFramework mode runs a pipeline. Any other aggregate query runs map-reduce and
     * then finds in its output. A plain query runs find with a projection. Every path leaves its
     * iterator in the SelectCursor, whose rows are collected into the returned list.
     */
    private Object select(ParseNode n) throws Exception {

        // Open a connection for the cursor to use.
        DbConnection connection = null;
        SelectCursor cursor = null;
        try {
            connection = openConnection();

            // Construct a cursor.
            cursor = new SelectCursor(
                connection,
                queryOptions,
                selectFields(n),
                fromTable(n),
                whereExpression(n),
                groupByFields(n),
                havingExpression(n),
                orderByItems(n),
                limitValue(n),
                skipValue(n)
            );

            // Make sure the collection exists.

            if (!cursor.connection.collectionExists(cursor.tableName)) {
                throw new Exception("Collection [" + cursor.tableName + "] does not exist.");
            }

            // Perform the query.
            DBCollection collection = cursor.connection.collection(cursor.tableName);
            DBCursor dbCursor;
            // The sort, skip and limit steps below run only on the find-based paths, never on the
            // pipeline path.
            if (cursor.isAggregate && cursor.queryOptions.executionMode == ExecutionMode.AggregationFramework) {
                List pipeline = cursor.buildAggregationPipeline();
                int stageCount = pipeline.size();
                // The driver call takes the first stage on its own and the rest as an array: with
                // 3 stages, stage 0 is the first argument and ops holds stages 1 and 2.
                DBObject[] ops = new DBObject[stageCount - 1];
                for (int i = 1; i < stageCount; i++) {
                    ops[i - 1] = (DBObject) pipeline.get(i);
                }
                AggregationOutput output = collection.aggregate((DBObject) pipeline.get(0), ops);
                // Raises a command failure before any result is read.
                output.getCommandResult().throwOnError();
                Iterable results = output.results();
                cursor.cursor = results.iterator();
            }
            else {
                BasicDBObject where = SelectCursor.buildMatch(cursor.whereClause, cursor.queryOptions, null, null);
                BasicDBObject fields;
                String fieldPrefix;
                // Map-reduce output documents keep their computed fields under "value", so HAVING
                // matches and sort keys on this path are prefixed with "value.".
                if (cursor.isAggregate) {
                    fieldPrefix = "value.";
                    BasicDBObject having = SelectCursor.buildMatch(cursor.havingClause, cursor.queryOptions, fieldPrefix, cursor.selectFields);
                    fields = null;
                    HashMap scope = new HashMap();
                    scope.put("mongoSQLGlobal", null);
                    String mapFunction = cursor.buildMapFunction();
                    String reduceFunction = cursor.buildReduceFunction();
                    String finalizeFunction = cursor.buildFinalizeFunction();
                    // Output replaces the contents of the fixed "mongoSQLTempCollection" on every
                    // run, and the WHERE match serves as the map-reduce query, filtering input
                    // documents before map.
                    MapReduceCommand mapReduceCommand = new MapReduceCommand(collection, mapFunction, reduceFunction, "mongoSQLTempCollection", MapReduceCommand.OutputType.REPLACE, where);
                    mapReduceCommand.setScope(scope);
                    mapReduceCommand.setFinalize(finalizeFunction);
                    cursor.output = collection.mapReduce(mapReduceCommand);
                    // The HAVING filter and ORDER BY then run against the output collection, not
                    // the source collection.
                    collection = cursor.output.getOutputCollection();
                    dbCursor = collection.find(having, fields);
                }
                else {
                    fieldPrefix = "";
                    // A null projection returns whole documents; otherwise each selected field is
                    // included with the value 1.
                    if (cursor.selectsAllFields) {
                        // Select entire document.
                        fields = null;
                    }
                    else {
                        fields = new BasicDBObject();
                        for (SelectField field : (List<SelectField>) cursor.selectFields) {
                            fields.put(field.fieldName, 1);
                        }
                        if (!cursor.hasIdField) {
                            // MongoDB includes _id by default when selecting fields. We don't want it unless explicitly requested.
                            fields.put("_id", 0);
                        }
                    }
                    dbCursor = collection.find(where, fields);
                }
                cursor.cursor = dbCursor;

                // BasicDBObject keeps insertion order, so sort priority follows the ORDER BY item
                // order.
                if (cursor.orderBy != null && cursor.orderBy.size() > 0) {
                    BasicDBObject sort = new BasicDBObject();
                    for (OrderByItem orderByItem : (List<OrderByItem>) cursor.orderBy) {
                        sort.put(fieldPrefix + orderByItem.fieldName, (orderByItem.direction == OrderByItem.ASCENDING ? 1 : -1));
                    }
                    dbCursor.sort(sort);
                }

                // Skip and limit are applied only when positive, so the -1 marker for an absent
                // part and an explicit 0 both leave the cursor unbounded.
                if (cursor.skip > 0) {
                    dbCursor.skip(cursor.skip);
                }

                if (cursor.limit > 0) {
                    dbCursor.limit(cursor.limit);
                }
            }
            List list = new ArrayList();
            // Rows are read through SelectCursor rather than the driver cursor, so all three paths
            // share its next.
            while (cursor.hasNext()) {
                list.add(cursor.next());
            }
            return list;

        }
        finally {
            // The SelectCursor is closed before the connection it uses.
            if (cursor != null) {
                cursor.close();
            }
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * Hands back the connection installed by the last USE statement rather than opening a new one.
     * It throws when no USE has run or when that connection reports it is not connected.
     */
    private static DbConnection openConnection() throws Exception {
        DbConnection connection = DbConnection.current();
        if (connection == null) {
            throw new Exception("USE statement not encountered.");
        }
        if (!connection.isConnected()) {
            throw new Exception("Could not connect to MongoDB [" + connection.describe() + "].");
        }
        return connection;
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
