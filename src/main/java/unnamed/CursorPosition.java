package unnamed;

/**
 * The selection in the script, in lines and columns from 0.
 */
public final class CursorPosition {

    public int startLine;
    public int startColumn;
    public int endLine;
    public int endColumn;
}
