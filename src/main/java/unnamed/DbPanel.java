package unnamed;

/**
 * The Help window: the statement forms of mongoSQL, from the resource MongoSQLHelp.txt.
 */
public final class DbPanel extends ResultWindow
{
    private String helpText;

    public DbPanel()
    {
        super("mongoSQL - Help");
        try
        {
            helpText = new String(TextUtil.readAllBytes(getClass().getResourceAsStream("/MongoSQLHelp.txt")), "UTF-8");
        }
        catch (Exception e)
        {
            helpText = e.getMessage();
        }
    }

    public final void show()
    {
        showText(helpText);
    }
}
