/*
 * Opens the application's main window once through MainWindow.main and drives it the way a user
 * would: it clicks buttons and menu items found by their text, sets list and text content,
 * dispatches key and window events, and reads back the Swing components that result. Every read
 * and change of a component goes through SwingUtilities.invokeAndWait, directly or through onEdt,
 * so it runs on the event thread and has finished before the assertion. Components are found by a
 * depth-first search of the component tree, and a test takes the first match in that order. All
 * tests share the one static frame.
 */
package com.eltenex.mongosql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.text.StyleConstants;
import javax.swing.tree.TreeNode;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives the real main window, under Xvfb.
 */
public class MainWindowTest {

    /**
     * Shared by every test, so state that one test leaves in it, such as the list model, stays for
     * the tests that run after it.
     */
    private static JFrame frame;

    @BeforeClass
    public static void start() throws Exception {
        frame = openMainWindow();
    }

    /**
     * Finds the window by comparing the frames that exist before and after MainWindow.main runs,
     * so a frame opened earlier is never taken. This works only if main creates the frame before
     * it returns, because it runs inside invokeAndWait.
     */
    private static JFrame openMainWindow() throws Exception {
        List<Frame> before = Arrays.asList(Frame.getFrames());
        SwingUtilities.invokeAndWait(() -> MainWindow.main(new String[0]));
        for (Frame f : Frame.getFrames()) {
            if (!before.contains(f) && f.getTitle().equals("mongoSQL - 1.5.001")) {
                return (JFrame) f;
            }
        }
        throw new AssertionError("No main window");
    }

    /**
     * Searches depth-first, parent before children. A match is added and its own children are
     * searched too, so a nested match comes after the container that holds it.
     */
    private static <T> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component c : container.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(find((Container) c, type));
            }
        }
        return found;
    }

    /**
     * Runs the call on the event thread and returns its value. A checked exception is wrapped in a
     * RuntimeException, which invokeAndWait then passes to the caller as an
     * InvocationTargetException.
     */
    private static <T> T onEdt(Callable<T> call) throws Exception {
        AtomicReference<T> result = new AtomicReference<T>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(call.call());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return result.get();
    }

    /**
     * Clicks the first button, in search order, whose text equals the given text exactly. Menu
     * items count because they are AbstractButtons. doClick runs on the event thread, so the
     * action listeners have finished when this method returns.
     */
    private static void click(Container container, String text) throws Exception {
        for (AbstractButton button : find(container, AbstractButton.class)) {
            if (text.equals(button.getText())) {
                SwingUtilities.invokeAndWait(button::doClick);
                return;
            }
        }
        throw new AssertionError("No button " + text);
    }

    /**
     * Searches the popup of the first menu in the menu bar, where its items live. The popup does
     * not have to be showing for its items to be found.
     */
    private static void clickMenu(String text) throws Exception {
        click(frame.getJMenuBar().getMenu(0).getPopupMenu(), text);
    }

    /**
     * Takes the first visible frame with that title, skipping any hidden window that has the same
     * title.
     */
    private static JFrame shownFrame(String title) {
        for (Frame f : Frame.getFrames()) {
            if (f.getTitle().equals(title) && f.isVisible()) {
                return (JFrame) f;
            }
        }
        throw new AssertionError("Not shown: " + title);
    }

    private static JTextPane scriptPane(JFrame window) {
        return find(window.getContentPane(), JTextPane.class).get(0);
    }

    /**
     * Reads the foreground colour of the character element that holds the offset, which is the
     * colour the highlighting gave that character.
     */
    private static Color colorAt(JTextPane pane, int offset) throws Exception {
        return onEdt(() -> StyleConstants.getForeground(pane.getStyledDocument().getCharacterElement(offset).getAttributes()));
    }

    @Test
    public void helpButtonAndMenuShowTheStatementForms() throws Exception {
        // The Help window is hidden between the two paths, so the last assertion proves that the
        // menu item shows it again and not that it stayed open after the button.
        click(frame.getContentPane(), "Help...");
        JFrame help = shownFrame("mongoSQL - Help");
        assertTrue(find(help.getContentPane(), JTextArea.class).get(0).getText().contains("SELECT * | field [AS alias]"));
        SwingUtilities.invokeAndWait(() -> help.setVisible(false));
        clickMenu("Help...");
        assertTrue(shownFrame("mongoSQL - Help").isVisible());
    }

    @Test
    public void aboutMenuShowsTheVersion() throws Exception {
        clickMenu("About...");
        List<String> texts = new ArrayList<String>();
        for (JLabel label : find(shownFrame("mongoSQL - About").getContentPane(), JLabel.class)) {
            texts.add(label.getText());
        }
        assertTrue(texts.contains("Version 1.5.001"));
    }

    @Test
    public void selectedDocumentShowsAsATree() throws Exception {
        // Setting the model and selecting row 0 on the event thread must fire the list's selection
        // handling. That handling has to parse the JSON text and build the tree before
        // invokeAndWait returns, because the tree is read straight afterwards with no wait.
        JList list = find(frame.getContentPane(), JList.class).get(0);
        SwingUtilities.invokeAndWait(() -> {
            DefaultListModel model = new DefaultListModel();
            model.addElement("{name:\"apple\",price:3.5,ok:true,tags:[\"a\"],none:null,info:{}}");
            list.setModel(model);
            list.setSelectedIndex(0);
        });
        TreeNode root = (TreeNode) find(frame.getContentPane(), JTree.class).get(0).getModel().getRoot();
        List<String> nodes = new ArrayList<String>();
        for (int i = 0; i < root.getChildCount(); i++) {
            nodes.add(root.getChildAt(i).toString());
        }
        // The root label counts the top-level keys, six here. The children keep the key order of
        // the text, strings keep their quotes, and an array or object child shows its own item
        // count, with an empty object showing 0 items.
        assertEquals("Document: {}    (contains 6 items)", root.toString());
        assertEquals("[name: \"apple\", price: 3.5, ok: true, tags: []    (contains 1 item), none: null, info: {}    (contains 0 items)]",
            nodes.toString());
        // Array elements are labelled by index, so the single tag under tags, the fourth child,
        // reads [0].
        assertEquals("[0]: \"a\"", root.getChildAt(3).getChildAt(0).toString());
    }

    @Test
    public void typedKeyHighlightsTheScript() throws Exception {
        JTextPane pane = scriptPane(frame);
        String script = "SELECT name FROM items WHERE name = 'x';\nSELEC oops;";
        // setText alone does not colour the broken statement red. The test checks this first, so
        // the later red can only come from the key event.
        SwingUtilities.invokeAndWait(() -> pane.setText(script));
        int broken = script.indexOf("SELEC ");
        Color red = new Color(0xFF, 0x00, 0x00);
        assertNotEquals(red, colorAt(pane, broken));
        // A KEY_RELEASED event starts the highlighting, which may finish later. The loop therefore
        // polls up to 50 times at 100 ms, about five seconds, until the broken statement turns
        // red.
        SwingUtilities.invokeAndWait(() -> pane.dispatchEvent(
            new KeyEvent(pane, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_A, 'a')));
        for (int i = 0; i < 50 && !red.equals(colorAt(pane, broken)); i++) {
            Thread.sleep(100);
        }
        assertEquals(red, colorAt(pane, broken));
        // These checks use the first, valid statement: the keyword at offset 0 is blue, the string
        // constant is green and the collection name is brown.
        assertEquals(new Color(0x00, 0x00, 0xFF), colorAt(pane, 0));
        assertEquals(new Color(0x00, 0x7F, 0x00), colorAt(pane, script.indexOf("'x'")));
        assertEquals(new Color(0x80, 0x40, 0x00), colorAt(pane, script.indexOf("items")));
    }

    @Test
    public void resizingLaysTheWindowOutAgain() throws Exception {
        // Polls until the pane's grandparent is 20 pixels narrower than the content pane, giving
        // the layout up to about five seconds to follow the new size. width starts at 0, so the
        // loop always sleeps and reads at least once.
        SwingUtilities.invokeAndWait(() -> frame.setSize(1000, 700));
        int width = 0;
        for (int i = 0; i < 50 && width != onEdt(() -> frame.getContentPane().getWidth()) - 20; i++) {
            Thread.sleep(100);
            width = onEdt(() -> scriptPane(frame).getParent().getParent().getWidth());
        }
        assertEquals(onEdt(() -> frame.getContentPane().getWidth()) - 20, width);
    }

    @Test
    public void executeAllShowsTheExpiryMessage() throws Exception {
        // The labels are read without waiting, so the click must set the message while its action
        // runs on the event thread.
        click(frame.getContentPane(), "Execute all");
        List<String> texts = new ArrayList<String>();
        for (JLabel label : find(frame.getContentPane(), JLabel.class)) {
            texts.add(label.getText());
        }
        assertTrue(texts.toString(), texts.contains("This version has expired.  Please goto https://updates.example/downloads"
            + " or email support@updates.example for updates."));
    }

    @Test
    public void closingSavesTheScriptForTheNextStart() throws Exception {
        // Closing a second window leaves the shared frame open for the other tests.
        // DISPOSE_ON_CLOSE makes the closing event dispose only this window.
        JFrame window = openMainWindow();
        SwingUtilities.invokeAndWait(() -> {
            scriptPane(window).setText("SHOW COLLECTIONS;\n");
            window.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            // The window must save its script when it gets WINDOW_CLOSING, and the third window
            // opened next must load that text back.
            window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
        });
        JFrame next = openMainWindow();
        assertEquals("SHOW COLLECTIONS;\n", onEdt(() -> scriptPane(next).getText()));
        SwingUtilities.invokeAndWait(next::dispose);
    }
}
