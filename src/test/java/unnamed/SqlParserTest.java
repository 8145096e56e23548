/*
 * Parses scripts with FieldNameUtil.parse from a named start rule and walks the resulting
 * ParseNode trees the way the statement code reads them: by production name, by token type and by
 * position. Valid scripts are checked for the productions and token values they produce, and
 * broken ones for the exact syntax error message. A script with broken statements is checked for
 * how the lenient rule sets those statements apart as invalidStatement entries, with their token
 * positions.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SqlParserTest {

    private final FieldNameUtil util = new FieldNameUtil();

    /**
     * Each statement of the script comes back as one ParseNode under the name statement, in script
     * order.
     */
    private List<ParseNode> statements(String script) {
        return util.parse(script, true, "script").getList("statement");
    }

    /**
     * Passes only if parsing throws with exactly this message.
     */
    private void assertSyntaxError(String script, String message) {
        try {
            util.parse(script, true, "script");
            fail(script);
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void eachStatementKindParses() {
        List<ParseNode> list = statements("USE HOST \"h\" PORT 27018 DATABASE \"d\" USER \"u\" PASSWORD \"p\";"
            + "SHOW COLLECTIONS; CREATE COLLECTION IF NOT EXISTS a.b; DROP COLLECTION IF EXISTS a;"
            + "INSERT INTO a VALUES {x: 1, \"y z\": [true, null, 'it\\'s', -2.5], w: {}};"
            + "UPDATE a SET x = 2, y.z = {v: [1]} WHERE x = 1; DELETE FROM a; SELECT * FROM a;"
            + "OPTION AUTO ORDER BY GROUP BY FIELDS OFF;");
        List<String> kinds = new ArrayList<String>();
        for (ParseNode statement : list) {
            // Index 0 of a node holds strType, so index 1 is the production the statement matched.
            kinds.add(statement.nameAt(1));
        }
        assertEquals("[mongoUseStatement, mongoShowCollectionsStatement, mongoCreateCollectionStatement,"
            + " mongoDropCollectionStatement, mongoInsertStatement, mongoUpdateStatement, mongoDeleteStatement,"
            + " mongoSelectStatement, mongoOptionStatement]", kinds.toString());
        ParseNode use = (ParseNode) list.get(0).get("mongoUseStatement");
        // A number token carries its parsed value in numericValue and a string token its text
        // without quotes, here 27018.0 and p.
        assertEquals(27018.0, ((Token) ((ParseNode) use.get("portNumberSpecification")).get("NumberConstant")).numericValue, 0);
        assertEquals("p", ((Token) ((ParseNode) use.get("userPasswordSpecification")).get("StringConstant")).text);
        ParseNode create = (ParseNode) list.get(2).get("mongoCreateCollectionStatement");
        // fieldName joins the parts of a dotted name with dots, giving back a.b.
        assertEquals("a.b", FieldNameUtil.fieldName((ParseNode) create.get("collectionName")));
        ParseNode option = (ParseNode) list.get(8).get("mongoOptionStatement");
        assertEquals("optionAutoOrderByGroupByFieldsOff", option.nameAt(2));
    }

    @Test
    public void selectParsesIntoTheNodesThatItsReadersTake() throws Exception {
        ParseNode select = (ParseNode) statements("select name as n, count(*) as c, sum(price) as s, _id from shop.items"
            + " where (a = 1 or b like 'x%') and c is not null and d not in (2, 'e', false)"
            + " group by kind having count(*) > 1 order by sum(price) desc, name asc limit 10 skip 5")
            .get(0).get("mongoSelectStatement");
        List<ParseNode> expressions = select.getList("selectExpression");
        assertEquals(4, expressions.size());
        ParseNode aliased = (ParseNode) expressions.get(0).get("fieldNameAndPossibleAs");
        assertEquals("n", FieldNameUtil.fieldName((ParseNode) ((ParseNode) aliased.get("asSpecification")).get("fieldName")));
        // Keywords written in lower case come back upper-cased in token text, as COUNT, SUM, DESC
        // and ASC show, while names such as the alias n keep their case.
        assertEquals("COUNT", ((Token) ((ParseNode) expressions.get(1).get("countStarAndAs")).get("Name")).text);
        assertEquals("SUM", ((Token) ((ParseNode) expressions.get(2).get("aggregateFunctionAndFieldNameAndAs")).get("Name")).text);
        // A field without AS has no asSpecification child, so get returns null.
        assertNull(((ParseNode) expressions.get(3).get("fieldNameAndPossibleAs")).get("asSpecification"));
        ParseNode from = (ParseNode) ((ParseNode) select.get("fromSpecification")).get("fromExpression");
        assertEquals("shop.items", FieldNameUtil.fieldName((ParseNode) from.get("collectionName")));

        ParseNode where = (ParseNode) ((ParseNode) select.get("whereSpecification")).get("expression");
        // The parentheses make the OR a single term of the AND, and the three AND terms sit in one
        // $and array. LIKE 'x%' becomes the anchored regex ^x.*$, IS NOT NULL becomes $ne null,
        // and NOT IN becomes $nin, with each constant keeping its type.
        assertEquals("{ \"$and\" : [ { \"$or\" : [ { \"a\" : 1} , { \"b\" : { \"$regex\" : \"^x.*$\"}}]} ,"
            + " { \"c\" : { \"$ne\" :  null }} , { \"d\" : { \"$nin\" : [ 2 , \"e\" , false]}}]}",
            SelectCursor.buildMatchJson(where, new QueryOptions()));

        ParseNode groupBy = (ParseNode) select.get("groupBySpecification");
        assertEquals("kind", FieldNameUtil.fieldName((ParseNode) groupBy.get("fieldName")));
        ParseNode having = (ParseNode) ((ParseNode) groupBy.get("havingSpecification")).get("expression");
        ParseNode condition = (ParseNode) ((ParseNode) having.get("andCondition")).get("condition");
        // A HAVING operand is reached through expression, andCondition and condition, and COUNT(*)
        // there matches the countStar production.
        assertEquals("countStar", ((ParseNode) condition.get("countStarOrAggregateFunctionAndFieldNameOrFieldName")).nameAt(1));
        List<ParseNode> orderBy = ((ParseNode) select.get("orderBySpecification")).getList("orderByExpression");
        assertEquals("DESC", ((Token) ((ParseNode) orderBy.get(0).get("sortOrder")).get("Name")).text);
        assertEquals("ASC", ((Token) ((ParseNode) orderBy.get(1).get("sortOrder")).get("Name")).text);
        assertEquals(10.0, ((Token) ((ParseNode) select.get("limitSpecification")).get("NumberConstant")).numericValue, 0);
        // A number token also keeps its text as written, so SKIP 5 reads as 5 while LIMIT 10 gives
        // the value 10.0.
        assertEquals("5", ((Token) ((ParseNode) select.get("skipSpecification")).get("NumberConstant")).text);
    }

    @Test
    public void syntaxErrorsNameTheLineColumnAndToken() {
        assertSyntaxError("# comment\nSHOW COLLECTIONS;\nSELECT * FROM items\n  WHERE WHERE", "Syntax error at line 4, column 9 [WHERE].");
        // A keyword cannot stand as a collection name.
        assertSyntaxError("SELECT * FROM select", "Syntax error at line 1, column 15 [select].");
        // An unclosed string becomes a token of its own that starts with the quote.
        assertSyntaxError("SELECT name FROM items WHERE name = 'x", "Syntax error at line 1, column 37 ['x].");
        assertSyntaxError("SELECT ? FROM items", "Syntax error at line 1, column 8 [?].");
        // When the input ends before a statement is complete, the message gives no position.
        assertSyntaxError("SELECT * FROM", "Syntax error at the end of the script.");
    }

    @Test
    public void brokenStatementBetweenGoodOnesIsInvalid() {
        // The lenient start rule keeps parsing past errors. The two SHOW COLLECTIONS give two
        // statements, and SELECT FROM items and DROP COLLECTION a b give two invalidStatement
        // entries. The empty statement between ;; gives neither, and the last statement needs no
        // semicolon.
        ParseNode script = util.parse("SHOW COLLECTIONS;\nSELECT FROM items;\nDROP COLLECTION a b;; SHOW COLLECTIONS",
            false, "scriptAllowingInvalidStatements");
        assertEquals(2, script.getList("statement").size());
        List<ParseNode> invalid = script.getList("invalidStatement");
        assertEquals(2, invalid.size());
        List<Token> tokens = FieldNameUtil.tokensOf(invalid.get(0));
        assertEquals("SELECT", tokens.get(0).text);
        assertEquals(1, tokens.get(0).line);
        assertEquals(18, tokens.get(0).start);
        assertEquals(34, tokens.get(2).end);
        // The four tokens are DROP, COLLECTION, a and b; the closing semicolon is not part of the
        // invalid statement.
        assertEquals(4, FieldNameUtil.tokensOf(invalid.get(1)).size());
    }
}
