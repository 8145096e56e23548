/*
 * Builds and drives a Swing editor window: a script pane, four buttons, a status line, a list of
 * result documents and a tree view of the selected document, all placed by hand with absolute
 * bounds. Running a script saves its text to user preferences, passes it with an optional cursor
 * position to the FieldNameUtil instance, and fills the list with the returned strings. Selecting
 * exactly one of those strings parses it as JSON and rebuilds the tree. Syntax colouring reparses
 * the whole script, and one shared lock guards the highlighting flag and the single pending Timer.
 * Static methods taking a MainWindow give other classes access to these private operations.
 */
package com.eltenex.mongosql;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import unnamed.FieldNameUtil;
import unnamed.CursorPosition;
import unnamed.Token;
import unnamed.JsonArray;
import unnamed.JsonBoolean;
import unnamed.JsonNumber;
import unnamed.JsonObject;
import unnamed.JsonString;
import unnamed.JsonValue;
import unnamed.JsonCodec;
import unnamed.ParseNode;
import unnamed.AboutWindow;
import unnamed.ResultWindow;
import unnamed.DbPanel;
import unnamed.ExecuteTask;
import unnamed.ListSelectionListener;
import unnamed.HelpMenuListener;
import unnamed.AboutMenuListener;
import unnamed.WindowCloseListener;
import unnamed.ComponentResizeListener;
import unnamed.ScriptKeyListener;
import unnamed.ExecuteAllListener;
import unnamed.ExecuteCursorListener;
import unnamed.DisectListener;
import unnamed.HelpButtonListener;

public class MainWindow {

    /**
     * Constructing the window is the whole startup; the constructor makes the frame visible and
     * registers every listener itself.
     */
    public static void main ( String[] args ) {
        new MainWindow();
    }

    private AboutWindow   aboutWindow;

    private JButton       executeAllButton;
    private JButton       executeCursorButton;
    private JButton       disectButton;
    private JButton       helpButton;
    private JFrame        frame;
    private JScrollPane   scriptScroll;
    private JScrollPane   listScroll;
    private JScrollPane   treeScroll;
    private JLabel        statusLabel;
    private JList         documentList;
    private JTextPane     scriptPane;
    private JTree         documentTree;

    /**
     * Single parser instance, used for syntax highlighting, for executing scripts and for
     * dissecting a statement.
     */
    private FieldNameUtil parser;

    /**
     * Monitor for timer and highlighting; Java monitors are reentrant, so a method holding it may
     * call isTimerRunning or cancelTimer, which lock it again.
     */
    private Object        lock;
    /**
     * Pending delayed task, or null when none; only cancelTimer resets it to null once it has been
     * set.
     */
    private Timer         timer;
    /**
     * True while highlightSyntax is colouring the pane; a second call made meanwhile returns
     * without doing anything, and scheduleRefresh schedules nothing.
     */
    private boolean       highlighting;

    public MainWindow () {
        String title;

        title = "mongoSQL - 1.5.001";

        // The look and feel and the menu-bar properties are set before any component exists so
        // that they apply to all of them; if setting them fails, the default look and feel stays.
        try {
            System.setProperty(
                    "apple.laf.useScreenMenuBar", "true" ); //$NON-NLS-1$ //$NON-NLS-2$
            System.setProperty(
                    "com.apple.mrj.application.apple.menu.about.name", title ); //$NON-NLS-1$
            UIManager.setLookAndFeel( UIManager
                    .getSystemLookAndFeelClassName() );
        } catch ( Exception e ) {
            // Do nothing.
        }

        this.lock = new Object();
        this.timer = null;
        this.highlighting = false;

        this.aboutWindow = new AboutWindow();
        this.resultWindow = new ResultWindow();
        this.dbPanel = new DbPanel();

        this.parser = new FieldNameUtil();

        this.frame = new JFrame( title );
        this.frame.setSize( 800, 500 );
        this.frame.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
        this.frame.setLocationRelativeTo( null );
        // With no layout manager, every child keeps only the bounds layoutComponents gives it, so
        // layout must be recomputed whenever the frame size or a child component changes.
        this.frame.setLayout( null );
        // The frame is shown before layoutComponents runs, so the content pane already has a real
        // size to divide up.
        this.frame.setVisible( true );

        JMenuBar menuBar = new JMenuBar();
        JMenu menu;
        JMenuItem menuItem;

        menu = new JMenu( "Help" ); //$NON-NLS-1$

        menuItem = new JMenuItem( "Help..." ); //$NON-NLS-1$
        menuItem.addActionListener( new HelpMenuListener( this ) );
        menu.add( menuItem );

        menuItem = new JMenuItem( "About..." ); //$NON-NLS-1$
        menuItem.addActionListener( new AboutMenuListener( this ) );
        menu.add( menuItem );

        menuBar.add( menu );
        this.frame.setJMenuBar( menuBar );

        this.scriptPane = new JTextPane();

        this.scriptScroll = new JScrollPane( this.scriptPane );
        this.frame.add( this.scriptScroll );

        this.executeAllButton = new JButton( "Execute all" ); //$NON-NLS-1$
        this.frame.add( this.executeAllButton );

        this.executeCursorButton = new JButton( "Execute at cursor" ); //$NON-NLS-1$
        this.frame.add( this.executeCursorButton );

        this.disectButton = new JButton( "Disect at cursor" ); //$NON-NLS-1$
        this.frame.add( this.disectButton );

        this.helpButton = new JButton( "Help..." ); //$NON-NLS-1$
        this.frame.add( this.helpButton );

        this.statusLabel = new JLabel();
        this.statusLabel.setHorizontalAlignment( JLabel.CENTER );
        this.frame.add( this.statusLabel );

        this.documentList = new JList();

        this.listScroll = new JScrollPane( this.documentList );
        this.frame.add( this.listScroll );

        // A null root gives an empty tree until a single document is selected.
        this.documentTree = new JTree( (TreeNode) null );

        this.treeScroll = new JScrollPane( this.documentTree );
        this.frame.add( this.treeScroll );

        this.frame.addWindowListener( new WindowCloseListener( this ) );

        this.frame.addComponentListener( new ComponentResizeListener( this ) );

        this.scriptPane.addKeyListener( new ScriptKeyListener( this ) );

        this.executeAllButton.addActionListener( new ExecuteAllListener( this ) );

        this.executeCursorButton
                .addActionListener( new ExecuteCursorListener( this ) );

        this.disectButton.addActionListener( new DisectListener( this ) );

        this.helpButton.addActionListener( new HelpButtonListener( this ) );

        this.documentList
                .addListSelectionListener( new ListSelectionListener( this ) );

        // Every child starts with zero bounds, so nothing is visible until this first layout pass.
        layoutComponents();

        refreshTree();

        // Uses the script saved by an earlier run under the key "Script", or this starter script
        // when no value is stored.
        String script = getPref( "Script", //$NON-NLS-1$
                "#\n" + "#  Below is a simple beginning script.\n" + "#\n"
                        + "#  In the USE statement, change the"
                        + " myMongoHost and myMongoDatabase references"
                        + " for your MongoDB database.\n"
                        + "#  In the SELECT statement,"
                        + " change the myMongoCollection reference.\n"
                        + "#\n" + "#  For additional help,"
                        + " click the Help button.\n" + "#\n"
                        + "USE HOST \"myMongoHost\"" + " DATABASE"
                        + " \"myMongoDatabase\";\n"
                        + "SELECT * FROM myMongoCollection LIMIT 100;\n" ); //$NON-NLS-1$ //$NON-NLS-2$

        this.scriptPane.setText( script );
        this.scriptPane.setCaretPosition( 0 );

        // Colours the loaded script at once instead of waiting for the first key press.
        highlightSyntax();
    }

    /**
     * Splits the content pane into rows from top to bottom: script, buttons, status line, then the
     * document list and tree side by side. With a 780 x 440 content pane, the script gets 760 x
     * 213, and the list and tree row gets 106 in height, split into a 500-wide list and a tree of
     * 250, capped from 253.
     */
    private void layoutComponents () {
        Dimension d = this.frame.getContentPane().getSize();

        int height = d.height;
        int width = d.width;

        int treeWidth;
        int listWidth;
        int panelHeight;
        int scriptHeight;
        int scriptWidth;

        // Sizes.

        scriptWidth = width - 10 - 10;

        // Reserves 50 pixels for five 10-pixel gaps and 35 each for the button row and the status
        // row; the rest is split two thirds for the script and one third for the list and tree.
        int excessHeight = height - 50 - 35 - 35;

        scriptHeight = excessHeight * 2 / 3;

        panelHeight = excessHeight / 3;

        treeWidth = scriptWidth / 3;
        if ( treeWidth > 250 ) {
            treeWidth = 250;
        }
        // The list takes whatever width the tree leaves, minus a 10-pixel gap between them.
        listWidth = scriptWidth - treeWidth - 10;

        // Locations.

        int scriptY = 10;
        int scriptX = 10;

        int buttonsY = scriptY + scriptHeight + 10;

        int executeAllX = 10;
        // Centres the two 140-wide cursor buttons and their 10-pixel gap: for a width of 780 the
        // first starts at 245 and the second at 395.
        int executeCursorX = ( width - 140 - 10 - 140 ) / 2;
        int disectX = executeCursorX + 140 + 10;
        // Aligns the 75-wide Help button to the right, 10 pixels from the edge.
        int helpX = width - 75 - 10;

        int statusY = buttonsY + 35 + 10;
        int statusX = 10;

        int listY = statusY + 35 + 10;
        int listX = 10;

        int treeX;
        int treeY = listY;

        // The tree's right edge lands at width minus 10, matching the script pane's right margin;
        // for example 10 + 500 + 10 + 250 = 770 when the width is 780.
        treeX = listX + listWidth + 10;

        // Position.

        setBounds( this.scriptScroll, scriptY, scriptX, scriptHeight,
                scriptWidth );

        setBounds( this.executeAllButton, buttonsY, executeAllX, 35, 140 );

        setBounds( this.executeCursorButton, buttonsY, executeCursorX, 35, 140 );

        setBounds( this.disectButton, buttonsY, disectX, 35, 140 );

        setBounds( this.helpButton, buttonsY, helpX, 35, 75 );

        setBounds( this.statusLabel, statusY, statusX, 35, scriptWidth );

        setBounds( this.listScroll, listY, listX, panelHeight, listWidth );

        setBounds( this.treeScroll, treeY, treeX, panelHeight, treeWidth );

        // Make changes.

        this.scriptScroll.setVerticalScrollBarPolicy( ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER );
        this.scriptScroll.setVerticalScrollBarPolicy( ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED );
        this.scriptScroll.setHorizontalScrollBarPolicy( ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER );
        this.scriptScroll.setHorizontalScrollBarPolicy( ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED );
        this.scriptScroll.setBorder( BorderFactory
                .createLineBorder( Color.BLACK ) );

        this.listScroll.setVerticalScrollBarPolicy( ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER );
        this.listScroll.setVerticalScrollBarPolicy( ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED );
        this.listScroll.setHorizontalScrollBarPolicy( ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER );
        this.listScroll.setHorizontalScrollBarPolicy( ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED );
        this.listScroll.setBorder( BorderFactory.createLineBorder( Color.BLACK ) );

        this.treeScroll.setVerticalScrollBarPolicy( ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER );
        this.treeScroll.setVerticalScrollBarPolicy( ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED );
        this.treeScroll.setHorizontalScrollBarPolicy( ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER );
        this.treeScroll.setHorizontalScrollBarPolicy( ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED );
        this.treeScroll.setBorder( BorderFactory.createLineBorder( Color.BLACK ) );

        // Revalidate components.

        revalidateFrame( this.frame );

        revalidateComponent( this.scriptPane );
        revalidateComponent( this.scriptScroll );

        revalidateComponent( this.executeAllButton );
        revalidateComponent( this.executeCursorButton );
        revalidateComponent( this.disectButton );
        revalidateComponent( this.helpButton );

        revalidateComponent( this.statusLabel );

        revalidateComponent( this.documentList );
        revalidateComponent( this.listScroll );

        revalidateComponent( this.documentTree );
        revalidateComponent( this.treeScroll );
    }

    public static void revalidateFrame ( JFrame f ) {
        f.invalidate();

        f.repaint();
    }

    /**
     * Marks the component invalid, queues a new layout and repaints it, so that the new bounds
     * take effect on screen.
     */
    public static void revalidateComponent ( JComponent c ) {
        c.invalidate();

        c.revalidate();

        c.repaint();
    }

    /**
     * Arguments come in the order y, x, height, width, which differs from Component.setBounds;
     * they are reordered at the final call. Negative sizes, which occur when the window is shorter
     * than the 120 reserved pixels, are clamped to zero.
     */
    public static void setBounds ( JComponent component, int y, int x, int height,
            int width ) {
        if ( height < 0 ) {
            height = 0;
        }

        if ( width < 0 ) {
            width = 0;
        }

        component.setBounds( x, y, width, height );
    }

    /**
     * Reads from the Java Preferences user node for this class's package, so values persist
     * between runs; returns d when the key has no stored value.
     */
    public static String getPref ( String k, String d ) {
        return Preferences.userNodeForPackage(
                MainWindow.class ).get( k, d );
    }

    public static void setPref ( String k, String v ) {
        Preferences.userNodeForPackage(
                MainWindow.class ).put( k, v );
    }

    /**
     * Called before every execute or dissect, so the last script run is the one restored on the
     * next start.
     */
    private void saveScript () {
        setPref( "Script", this.scriptPane.getText() ); //$NON-NLS-1$
    }

    /**
     * Builds a fresh model each time, which replaces the old contents and drops any selection; an
     * empty list clears the view.
     */
    private static void setListItems ( JList list, List<String> items ) {
        DefaultListModel model = new DefaultListModel();

        for ( String item : items ) {
            model.addElement( item );
        }

        list.setModel( model );
    }

    private ResultWindow resultWindow;
    private DbPanel dbPanel;

    /**
     * Replaces the tree and its scroll pane outright instead of changing the model. The new scroll
     * pane has no bounds under the null layout, so layoutComponents must run afterwards, as it
     * does at the end. Zero or several selected items give an empty tree.
     */
    private void refreshTree () {
        this.frame.remove( this.treeScroll );

        Object[] selected = this.documentList.getSelectedValues();

        if ( selected.length == 1 ) {
            DefaultMutableTreeNode node;

            // Each list item is a JSON string; it is parsed only when it is selected on its own.
            node = buildTree(
                    JsonCodec.parseJson( (String) selected[0] ),
                    "Document" ); //$NON-NLS-1$

            this.documentTree = new JTree( node );
        } else {
            this.documentTree = new JTree( (TreeNode) null );
        }

        this.treeScroll = new JScrollPane( this.documentTree );
        this.frame.add( this.treeScroll );

        layoutComponents();
    }

    /**
     * Recursively turns a JSON value into labelled tree nodes, each labelled with the name
     * followed by a colon. For example, an object with keys a and b, where b is a one-element
     * array, under the name Document gives "Document: {}    (contains 2 items)", whose child "b:
     * []    (contains 1 item)" has a child named "[0]".
     */
    private static DefaultMutableTreeNode buildTree (
            JsonValue value, String name ) {
        DefaultMutableTreeNode result = null;

        // A Java null value becomes the leaf "name: null".
        if ( value == null ) {
            String s = name + ": null"; //$NON-NLS-1$
            result = new DefaultMutableTreeNode( s );
        } else if ( value instanceof JsonArray ) {
            JsonArray array = (JsonArray) value;
            int size = array.size();
            String s = name
                    + ": []" + "    (contains " + size + " item" + ((size == 1) ? "" : "s") + ")";
            result = new DefaultMutableTreeNode( s );

            // Array elements are named by their index in brackets, in array order.
            for ( int i = 0; i < size; i++ ) {
                String childName = "[" + i + "]";
                DefaultMutableTreeNode child = buildTree( array.get( i ), childName );
                result.add( child );
            }
        } else if ( value instanceof JsonBoolean ) {
            JsonBoolean booleanValue = (JsonBoolean) value;
            String s = name + ": " + booleanValue.toString(); //$NON-NLS-1$
            result = new DefaultMutableTreeNode( s );
        } else if ( value instanceof JsonNumber ) {
            JsonNumber numberValue = (JsonNumber) value;
            String s = name + ": " + numberValue.toString(); //$NON-NLS-1$
            result = new DefaultMutableTreeNode( s );
        } else if ( value instanceof JsonObject ) {
            JsonObject doc = (JsonObject) value;
            int size = doc.keys.size();
            String s;
            s = name + ": {}    (contains " + size + " item" + ((size == 1) ? "" : "s") + ")";
            result = new DefaultMutableTreeNode( s );

            // Object children follow the order of doc.keys and are named by their key.
            for ( String key : doc.keys ) {
                DefaultMutableTreeNode child;
                child = buildTree( doc.get( key ), key );
                result.add( child );
            }
        } else {
            // Any value not matched above must be a JsonString, or this cast throws
            // ClassCastException; strings are shown wrapped in double quotes.
            JsonString stringValue = (JsonString) value;
            String s = name + ": \"" + stringValue.toString() + "\""; //$NON-NLS-1$
            result = new DefaultMutableTreeNode( s );
        }

        return result;
    }

    /***********************************************************************
     * 
     * Cursor positions and syntax highlighting.
     * 
     */

    private static CursorPosition cursorPosition ( JTextPane textPane ) {

        int start = textPane.getSelectionStart();
        int end = textPane.getSelectionEnd();

        CursorPosition result = new CursorPosition();

        int[] info = lineAndOffset( textPane, start );
        result.startLine = info[0];
        result.startColumn = info[1];

        info = lineAndOffset( textPane, end );
        result.endLine = info[0];
        result.endColumn = info[1];

        return result;
    }

    /**
     * Returns the zero-based line index and the column within that line for a document offset, or
     * null if the lookup throws.
     */
    private static int[] lineAndOffset ( JTextPane textPane, int position ) {

        int lineNumber;
        int offset;

        try {
            Element root = textPane.getDocument().getDefaultRootElement();

            // In the default root element of a text pane, each child element is one line, so the
            // element index is the line number.
            lineNumber = root.getElementIndex( position );
            Element line = root.getElement( lineNumber );
            offset = position - line.getStartOffset();
        } catch ( Exception ex ) {
            lineNumber = -1;
            offset = 0;
        }

        if ( lineNumber == -1 || offset == -1 ) {
            return null;
        } else {
            int[] result = new int[2];
            result[0] = lineNumber;
            result[1] = offset;
            return result;
        }
    }

    /**
     * Treats end as inclusive, hence the + 1: start 4 and end 6 colour three characters. Passing
     * true replaces all earlier character attributes in that range instead of merging with them.
     */
    private static void highlight ( JTextPane pane, int start, int end,
            Color background, Color foreground ) {
        SimpleAttributeSet styleSet;

        styleSet = new SimpleAttributeSet();
        StyleConstants.setBackground( styleSet, background );
        StyleConstants.setForeground( styleSet, foreground );

        pane.getStyledDocument().setCharacterAttributes( start,
                end - start + 1, styleSet, true );
    }

    private boolean isTimerRunning () {
        boolean result;

        synchronized ( this.lock ) {
            result = this.timer != null;
        }

        return result;
    }

    /**
     * Cancelling discards a task that has not yet run. Clearing the field is what lets
     * scheduleRefresh schedule the next one.
     */
    private void cancelTimer () {
        synchronized ( this.lock ) {
            if ( this.timer != null ) {
                this.timer.cancel();
                this.timer = null;
            }
        }
    }

    /**
     * Colours the script in passes: everything gray, then invalid statements red, then tokens of
     * valid statements by type, and finally every semicolon in the whole parse black. Semicolons
     * are skipped in the first two passes so that the last pass gives them one colour.
     */
    private void highlightSyntax () {
        ParseNode node;

        synchronized ( this.lock ) {
            if ( !this.highlighting ) {
                this.highlighting = true;

                Color white = new Color( 0xFF, 0xFF, 0xFF );
                Color gray = new Color( 0x80, 0x80, 0x80 );
                Color red = new Color( 0xFF, 0x00, 0x00 );
                Color black = new Color( 0x00, 0x00, 0x00 );
                Color green = new Color( 0x00, 0x7F, 0x00 );
                Color blue = new Color( 0x00, 0x00, 0xFF );
                Color brown = new Color( 0x80, 0x40, 0x00 );

                // For an empty document the end is -1, so the length passed on is 0 and nothing
                // changes.
                highlight( this.scriptPane, 0,
                        this.scriptPane.getDocument().getLength() - 1, white,
                        gray );

                try {
                    // The "scriptAllowingInvalidStatements" rule lets a script with bad statements
                    // still parse, so the rest can be coloured; if parsing still fails, the text
                    // stays gray.
                    node = this.parser.parse( this.scriptPane.getText(),
                            false,
                            "scriptAllowingInvalidStatements" );
                } catch ( Exception ex ) {
                    // The flag must be cleared on this path too, or every later call would return
                    // without colouring.
                    this.highlighting = false;
                    return;
                }

                List<ParseNode> invalidStatements;
                invalidStatements = node.getList(
                        "invalidStatement" );

                for ( ParseNode invalidStatement : invalidStatements ) {
                    List<Token> tokens = FieldNameUtil.tokensOf( invalidStatement );
                    for ( Token token : tokens ) {
                        if ( token.type.equals( Token.TYPE_SYMBOL )
                                && token.text.equals( ";" ) ) {
                            continue;
                        }
                        highlight( this.scriptPane, token.start, token.end,
                                white, red );
                    }
                }

                List<ParseNode> statements = node
                        .getList( "statement" );

                for ( ParseNode statement : statements ) {
                    List<Token> tokens = FieldNameUtil.tokensOf( statement );
                    for ( Token token : tokens ) {
                        if ( token.type.equals( Token.TYPE_SYMBOL )
                                && token.text.equals( ";" ) ) {
                            continue;
                        }

                        Color color;
                        // Symbols are black; names are brown when the parent node's strType is
                        // "unreservedName", otherwise blue; every other token type is green.
                        if ( token.type.equals( Token.TYPE_SYMBOL ) ) {
                            color = black;
                        } else if ( token.type.equals( Token.TYPE_NAME ) ) {
                            String type;
                            type = (String) token.parent
                                    .get( "strType" );
                            if ( type.equals( "unreservedName" ) ) {
                                color = brown;
                            } else {
                                color = blue;
                            }
                        } else {
                            color = green;
                        }
                        highlight( this.scriptPane, token.start, token.end,
                                white, color );
                    }
                }

                for ( Token token : (List<Token>) FieldNameUtil.tokensOf( node ) ) {
                    if ( token.type.equals( Token.TYPE_SYMBOL )
                            && token.text.equals( ";" ) ) {
                        highlight( this.scriptPane, token.start, token.end,
                                white, black );
                    }
                }

                this.highlighting = false;
            }
        }
    }

    /**
     * These static helpers give other classes access to the private fields and methods that
     * follow.
     */
    public static DbPanel getDbPanel ( MainWindow mainWindow ) {
        return mainWindow.dbPanel;
    }

    public static AboutWindow getAboutWindow ( MainWindow mainWindow ) {
        return mainWindow.aboutWindow;
    }

    public static void storeScript ( MainWindow mainWindow ) {
        mainWindow.saveScript();
    }

    public static void relayout ( MainWindow mainWindow ) {
        mainWindow.layoutComponents();
    }

    /**
     * Debounces refreshes: at most one ExecuteTask is scheduled, 200 ms ahead, on the timer's
     * background thread. Further calls do nothing while highlighting is running or a timer is
     * still set, until cancelTimer clears it.
     */
    public static void scheduleRefresh ( MainWindow mainWindow ) {
        synchronized ( mainWindow.lock ) {
            if ( !mainWindow.highlighting && !mainWindow.isTimerRunning() ) {
                synchronized ( mainWindow.lock ) {
                    mainWindow.cancelTimer();
                    mainWindow.timer = new Timer();
                    mainWindow.timer.schedule( new ExecuteTask( mainWindow ), 200 );
                }
            }
        }
    }

    /**
     * Runs the whole script when all is true, passing a null cursor position, or only the part at
     * the selection otherwise. The list, tree and status are cleared first, so a failure leaves
     * only its message on screen.
     */
    public static void execute ( MainWindow mainWindow, boolean all ) {

        mainWindow.saveScript();

        int size;

        mainWindow.statusLabel.setText( "" );
        setListItems( mainWindow.documentList, new ArrayList<String>() );
        mainWindow.refreshTree();

        String script = mainWindow.scriptPane.getText();

        CursorPosition cursorPosition;
        if ( all ) {
            cursorPosition = null;
        } else {
            cursorPosition = cursorPosition( mainWindow.scriptPane );
        }

        String errorMessage = null;
        Component glassPane;
        List<String> documents = null;

        // Shows a wait cursor over the whole frame while the parser runs on the caller's thread;
        // it is reset below whether or not the call threw.
        glassPane = mainWindow.frame.getGlassPane();
        glassPane.setCursor( Cursor.getPredefinedCursor(
                Cursor.WAIT_CURSOR ) );
        glassPane.setVisible( true );

        try {
            documents = (List<String>) mainWindow.parser
                    .execute( script, cursorPosition );
        } catch ( Exception ex ) {
            // Falls back to the exception's class name when the exception has no message, so the
            // status line is never blank after a failure.
            if ( ( errorMessage = ex.getMessage() ) == null ) {
                errorMessage = ex.getClass().getName();
            }
        }

        if ( documents == null ) {
            documents = new ArrayList<String>();
        }

        glassPane = mainWindow.frame.getGlassPane();
        glassPane.setCursor( Cursor.getPredefinedCursor(
                Cursor.DEFAULT_CURSOR ) );
        glassPane.setVisible( false );

        // Set the result line.

        size = documents.size();
        // A success message counts the results, for example "1 document returned." or "3 documents
        // returned."; an error message takes the place of this count.
        if ( errorMessage == null ) {
            errorMessage = size + " document" + ( ( size == 1 ) ? "" : "s" )
                    + " returned.";
        }

        mainWindow.statusLabel.setText( errorMessage );

        // Set the list.                     

        setListItems( mainWindow.documentList, documents );
        // The new list has no selection, so this leaves the tree empty until the user picks a
        // single document.
        mainWindow.refreshTree();
    }

    /**
     * Dissects the statement at the cursor and, on success, shows the returned list in the result
     * window; the main list and tree are empty afterwards in both cases.
     */
    public static void disect ( MainWindow mainWindow ) {

        mainWindow.saveScript();

        mainWindow.statusLabel.setText( "" );

        setListItems( mainWindow.documentList, new ArrayList<String>() );

        mainWindow.refreshTree();

        // Parse it.

        String script = mainWindow.scriptPane.getText();

        CursorPosition cursorPosition;
        cursorPosition = cursorPosition( mainWindow.scriptPane );

        String errorMessage;

        List list;
        try {
            list = (List) mainWindow.parser.disect( script, cursorPosition );
            errorMessage = "Statement disected.";
        } catch ( Exception ex ) {
            list = null;
            if ( ( errorMessage = ex.getMessage() ) == null ) {
                errorMessage = ex.getClass().getName();
            }
        }

        if ( list != null ) {
            mainWindow.resultWindow.show( list );
            // Lays out the result window again after its contents are replaced.
            mainWindow.resultWindow.layoutComponents();
        }

        mainWindow.statusLabel.setText( errorMessage );

        setListItems( mainWindow.documentList, new ArrayList<String>() );
        mainWindow.refreshTree();
    }

    /**
     * Rebuilds the tree from the current list selection.
     */
    public static void updateTree ( MainWindow mainWindow ) {
        mainWindow.refreshTree();
    }

    /**
     * Discards any pending delayed task so that scheduleRefresh can schedule again.
     */
    public static void stopTimer ( MainWindow mainWindow ) {
        mainWindow.cancelTimer();
    }

    /**
     * Recolours the script immediately; this does nothing if a colouring pass is already running.
     */
    public static void updateHighlighting ( MainWindow mainWindow ) {
        mainWindow.highlightSyntax();
    }
}
