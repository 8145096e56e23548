/*
 * Fills a ResultWindow with the entries that disectStatements makes for one SELECT, then checks
 * the text it shows: each entry's title, a blank line, its text, then blank lines.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.awt.Frame;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The Disect result as MainWindow.disect shows it, behind the expiry check; under Xvfb.
 */
public class ResultWindowTest {

    @Test
    public void disectResultShowsEachTitleThenItsText() throws Exception {
        ResultWindow window = new ResultWindow();
        SwingUtilities.invokeAndWait(() -> {
            try {
                // A null cursor disects the whole script. The OR of two comparisons becomes one
                // $or array, the dotted c.d stays a single key, and the quoted 'x' becomes a JSON
                // string.
                window.show(new FieldNameUtil().disectStatements("SELECT a FROM items WHERE b = 2 OR c.d = 'x'", null));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            window.layoutComponents();
        });
        for (Frame f : Frame.getFrames()) {
            if (f.getTitle().equals("mongoSQL - Disect") && f.isVisible()) {
                // Expects the first component of the content pane to be a scroll pane whose view
                // is the text area.
                JTextArea text = (JTextArea) ((JScrollPane) ((JFrame) f).getContentPane().getComponent(0)).getViewport().getView();
                assertEquals("WHERE expression JSON\n\n{ \"$or\" : [ { \"b\" : 2} , { \"c.d\" : \"x\"}]}\n\n\n", text.getText());
                return;
            }
        }
        throw new AssertionError("Disect result not shown");
    }
}
