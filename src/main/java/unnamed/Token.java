package unnamed;

/**
 * A token of a MongoSQL script.
 */
public final class Token {

    public static final String TYPE_NAME = "Name";
    public static final String TYPE_SYMBOL = "Symbol";

    // TYPE_NAME, TYPE_SYMBOL, "StringConstant", "NumberConstant", "BooleanConstant" or "Operator".
    public String type;
    // A string constant's text is its content without the quotes.
    public String text;
    // Offsets into the script, the end inclusive.
    public int start;
    public int end;
    // Lines and columns from 0, the end inclusive; -1 for tokens made up after parsing.
    public int line;
    public int column;
    public int endLine;
    public int endColumn;
    // The node that holds the token, set by FieldNameUtil.tokensOf.
    public ParseNode parent;
    public double numericValue;
    public boolean booleanValue;
}
