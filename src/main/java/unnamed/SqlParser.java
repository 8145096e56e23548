/*
 * Turns MongoSQL text into a ParseNode tree using a grammar read from XML. The constructor indexes
 * each production element by name and collects the keyword texts. parse tokenizes the source, then
 * matchProduction, matchSequence and matchElement walk the grammar recursively over the token
 * list, each returning the next token position or -1 on failure. Matching backtracks with ordered
 * choice: a failed sequence cuts its node back to its earlier size, and the first alternative that
 * matches wins. The token list and the farthest failure are instance state for a single parse,
 * which is why parse is synchronized.
 */
package unnamed;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Parses MongoSQL by a grammar given as XML (see MongoSQLGrammar.xml): tokenizes the source, then matches a
 * production, the first matching alternative of each choice, into a tree of ParseNodes.
 */
public final class SqlParser {

    /**
     * tokenize tries the two-character form first, so "<=" becomes one Operator token, not "<"
     * followed by "=".
     */
    private static final List<String> OPERATORS = Arrays.asList("==", "<>", "!=", "<=", ">=", "=", "<", ">");
    /**
     * Each of these characters becomes its own Symbol token; any other character that is not an
     * operator is a syntax error.
     */
    private static final String SYMBOLS = ";,()*.{}[]:";

    /**
     * Keyed by the production's name attribute; a later production with the same name replaces an
     * earlier one.
     */
    private Map<String, Element> productions = new HashMap<String, Element>();
    /**
     * Compared against the upper-cased token text for unreserved tokens, so keyword texts in the
     * grammar must be upper case for that check to hit.
     */
    private Set<String> keywords = new HashSet<String>();

    // The tokens being matched, and the farthest token at which a match failed.
    private List<Token> tokens;
    private int farthest;

    /**
     * Productions are taken only from direct children of the root, while getElementsByTagName
     * collects keyword elements at any depth.
     */
    public SqlParser(String grammarXml) throws Exception {
        Element grammar = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new InputSource(new StringReader(grammarXml))).getDocumentElement();
        for (Object o : TextUtil.childElements(grammar, "production")) {
            Element production = (Element) o;
            productions.put(production.getAttribute("name"), production);
        }
        NodeList list = grammar.getElementsByTagName("keyword");
        for (int i = 0; i < list.getLength(); i++) {
            keywords.add(((Element) list.item(i)).getAttribute("text"));
        }
    }

    /**
     * Parses the source.
     * @param source The source to parse.
     * @param oneProduction When true, the production must take the whole source.
     * @param productionName The production to match.
     * @return The node of the production.
     * @throws Exception A syntax error, naming the line, column and token where matching got farthest.
     */
    public synchronized ParseNode parse(String source, boolean oneProduction, String productionName) {
        try {
            // Tokenizing can already throw a syntax error, for example on an unterminated string,
            // before any matching starts.
            tokens = tokenize(source);
            // Reset for each parse, so error positions from an earlier parse never leak in.
            farthest = 0;
            // A placeholder parent: matchProduction puts the real node into it under the
            // production's name, which the return below reads back.
            ParseNode root = new ParseNode();
            int end = matchProduction(productionName, 0, root);
            // A parse fails when nothing matches, or, with oneProduction, when tokens are left
            // over: "SELECT a b" where the production stops after "a" has end 2 of 3 tokens.
            if (end == -1 || (oneProduction && end < tokens.size())) {
                if (farthest < tokens.size()) {
                    throw syntaxError(tokens.get(farthest));
                }
                // farthest equals the token count only when matching ran out of tokens.
                throw new Exception("Syntax error at the end of the script.");
            }
            return (ParseNode) root.get(productionName);
        } catch (Throwable e) {
            // Rethrows the caught throwable unchanged, so a checked Exception escapes even though
            // parse declares none.
            throw sneakyThrow(e);
        }
    }

    /**
     * The new node always starts with the "strType" pair and is attached to the parent only on
     * success, so a failed attempt leaves the parent unchanged.
     */
    private int matchProduction(String name, int pos, ParseNode parent) throws Exception {
        Element production = productions.get(name);
        if (production == null) {
            // An unknown name aborts the whole parse instead of just failing this alternative.
            throw new Exception("Unknown production [" + name + "].");
        }
        ParseNode node = new ParseNode();
        node.put("strType", name);
        pos = matchSequence(production, pos, node);
        if (pos != -1) {
            parent.put(name, node);
        }
        return pos;
    }

    // Matches the child elements one after another; on failure returns -1 with the node as it was.
    private int matchSequence(Element element, int pos, ParseNode node) throws Exception {
        // Remembered so a failure can remove every pair this sequence added, nested nodes
        // included.
        int size = node.size();
        for (Object o : TextUtil.childElements(element, null)) {
            if ((pos = matchElement((Element) o, pos, node)) == -1) {
                node.truncate(size);
                return -1;
            }
        }
        return pos;
    }

    private int matchElement(Element element, int pos, ParseNode node) throws Exception {
        String tag = element.getTagName();
        if (tag.equals("ref")) {
            return matchProduction(element.getAttribute("name"), pos, node);
        }
        if (tag.equals("sequence")) {
            return matchSequence(element, pos, node);
        }
        if (tag.equals("optional")) {
            int next = matchSequence(element, pos, node);
            // An optional part that does not match succeeds without consuming tokens.
            return next == -1 ? pos : next;
        }
        if (tag.equals("repeat")) {
            int next;
            // Stops when a pass fails or consumes nothing; the second test keeps a body that can
            // match zero tokens from looping forever.
            while ((next = matchSequence(element, pos, node)) > pos) {
                pos = next;
            }
            return pos;
        }
        if (tag.equals("choice")) {
            // Alternatives are tried in grammar order and the first match wins; a failed
            // alternative adds nothing to the node, so the next one starts from the same state.
            for (Object o : TextUtil.childElements(element, null)) {
                int next = matchElement((Element) o, pos, node);
                if (next != -1) {
                    return next;
                }
            }
            return -1;
        }
        // False once every token is used; only the end element succeeds in that case.
        boolean matches = pos < tokens.size();
        if (tag.equals("end")) {
            // Succeeds only when every token has been used, consuming and adding nothing.
            return matches ? fail(pos) : pos;
        }
        if (!matches) {
            return fail(pos);
        }
        Token t = tokens.get(pos);
        String text = TextUtil.getAttributeOrDefault(element, "text", null);
        if (tag.equals("keyword")) {
            // Keywords are Name tokens matched without regard to case: "select" matches a keyword
            // written SELECT.
            if (!t.type.equals(Token.TYPE_NAME) || !t.text.equalsIgnoreCase(text)) {
                return fail(pos);
            }
            // The copy gets the grammar's spelling, so the node holds "SELECT", while the shared
            // token in the list stays unchanged for alternatives tried after backtracking.
            Token keyword = copy(t);
            keyword.text = text;
            t = keyword;
        } else if (tag.equals("symbol")) {
            matches = t.type.equals(Token.TYPE_SYMBOL) && t.text.equals(text);
        } else if (tag.equals("token")) {
            // Matches by type and, when given, exact text; with unreserved="true" it refuses names
            // that are keywords, so "from" fails when FROM is a keyword. An absent attribute reads
            // as "", which is never "true".
            matches = t.type.equals(element.getAttribute("type")) && (text == null || t.text.equals(text))
                && !(element.getAttribute("unreserved").equals("true") && keywords.contains(t.text.toUpperCase()));
        } else if (tag.equals("any")) {
            // Matches any token except a Symbol equal to the except attribute; with no attribute
            // that text is "", which no symbol equals, so every token matches.
            matches = !(t.type.equals(Token.TYPE_SYMBOL) && t.text.equals(element.getAttribute("except")));
        } else {
            throw new Exception("Unknown grammar element [" + tag + "].");
        }
        if (!matches) {
            return fail(pos);
        }
        // Stored under the token's type, so getList("Name") returns the matched names in order;
        // keyword copies are stored under "Name" too.
        node.put(t.type, t);
        return pos + 1;
    }

    private int fail(int pos) {
        // Only the deepest failure is kept, and parse reports the token there.
        farthest = Math.max(farthest, pos);
        return -1;
    }

    /**
     * Copies text and position fields only; it is used just for keyword tokens, which are Names
     * and so never carry a numeric or boolean value.
     */
    private static Token copy(Token t) {
        Token result = new Token();
        result.type = t.type;
        result.text = t.text;
        result.start = t.start;
        result.end = t.end;
        result.line = t.line;
        result.column = t.column;
        result.endLine = t.endLine;
        result.endColumn = t.endColumn;
        return result;
    }

    private static List<Token> tokenize(String source) throws Exception {
        List<Token> list = new ArrayList<Token>();
        int length = source.length();
        int pos = 0;
        // Lines count from 0, and lineStart is the offset where the current line begins, from
        // which columns are measured.
        int line = 0;
        int lineStart = 0;
        while (pos < length) {
            char c = source.charAt(pos);
            // Checked before the general whitespace test so that every newline advances the line
            // count.
            if (c == '\n') {
                lineStart = ++pos;
                line++;
                continue;
            }
            if (Character.isWhitespace(c)) {
                pos++;
                continue;
            }
            if (c == '#') {
                // A '#' comment runs to the end of the line; the newline itself is left for the
                // next pass so it is still counted.
                while (pos < length && source.charAt(pos) != '\n') {
                    pos++;
                }
                continue;
            }
            Token t = new Token();
            t.start = pos;
            t.line = line;
            t.column = pos - lineStart;
            if (Character.isLetter(c) || c == '_' || c == '$') {
                // A name starts with a letter, '_' or '$' and goes on with letters, digits, '_' or
                // '$'.
                while (++pos < length && (Character.isLetterOrDigit(c = source.charAt(pos)) || c == '_' || c == '$')) {
                }
                t.text = source.substring(t.start, pos);
                t.type = Token.TYPE_NAME;
                // TRUE and FALSE in any case become BooleanConstant tokens rather than names.
                if (t.text.equalsIgnoreCase("TRUE") || t.text.equalsIgnoreCase("FALSE")) {
                    t.type = "BooleanConstant";
                    t.booleanValue = t.text.equalsIgnoreCase("TRUE");
                }
            } else if (Character.isDigit(c) || (c == '-' && pos + 1 < length && Character.isDigit(source.charAt(pos + 1)))) {
                // A '-' counts as a sign only when a digit follows at once: "-12.5" is one token,
                // while "- 5" hits the fallback below and is an error.
                pos = skipDigits(source, pos + 1);
                // The fraction is taken only when a digit follows the dot: "3.5" is one number,
                // "3." gives "3" and then the Symbol ".".
                if (pos + 1 < length && source.charAt(pos) == '.' && Character.isDigit(source.charAt(pos + 1))) {
                    pos = skipDigits(source, pos + 1);
                }
                t.type = "NumberConstant";
                t.text = source.substring(t.start, pos);
                t.numericValue = Double.parseDouble(t.text);
            } else if (c == '"' || c == '\'') {
                StringBuilder sb = new StringBuilder();
                char d;
                while (++pos < length && (d = source.charAt(pos)) != c) {
                    // A newline inside a string still advances the line tracking, so tokens after
                    // it get the right line and column.
                    if (d == '\n') {
                        lineStart = pos + 1;
                        line++;
                    } else if (d == '\\' && pos + 1 < length) {
                        d = source.charAt(++pos);
                        int i = "ntrbf".indexOf(d);
                        if (i != -1) {
                            d = "\n\t\r\b\f".charAt(i);
                        }
                    }
                    sb.append(d);
                }
                // pos equals length only if no closing quote was found; the error then shows up to
                // 20 characters from the opening quote. Otherwise the increment steps past the
                // closing quote.
                if (pos++ == length) {
                    t.text = source.substring(t.start, Math.min(length, t.start + 20));
                    throw syntaxError(t);
                }
                t.type = "StringConstant";
                t.text = sb.toString();
            } else {
                // At the end of the source this holds a single character.
                String two = source.substring(pos, Math.min(length, pos + 2));
                t.text = OPERATORS.contains(two) ? two : String.valueOf(c);
                // The single character may itself be an operator, such as "=", "<" or ">".
                if (OPERATORS.contains(t.text)) {
                    t.type = "Operator";
                } else if (SYMBOLS.indexOf(c) != -1) {
                    t.type = Token.TYPE_SYMBOL;
                } else {
                    // Anything else, such as '@', '!' alone or a lone '-', is a syntax error at
                    // that character.
                    throw syntaxError(t);
                }
                pos += t.text.length();
            }
            // pos is one past the last character, so end is inclusive; endColumn is measured from
            // the start of the token's last line.
            t.end = pos - 1;
            t.endLine = line;
            t.endColumn = t.end - lineStart;
            list.add(t);
        }
        return list;
    }

    private static int skipDigits(String source, int pos) {
        // Returns the index of the first character at or after pos that is not a digit, or the
        // length.
        while (pos < source.length() && Character.isDigit(source.charAt(pos))) {
            pos++;
        }
        return pos;
    }

    private static Exception syntaxError(Token t) {
        // Line and column are stored from 0 and reported from 1.
        return new Exception("Syntax error at line " + (t.line + 1) + ", column " + (t.column + 1) + " [" + t.text + "].");
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so nothing is checked at runtime, and at the call site
        // T is inferred as RuntimeException, which the compiler accepts. It never returns; the
        // return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
