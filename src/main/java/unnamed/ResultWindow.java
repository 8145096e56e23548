/*
 * Builds a hidden JFrame holding a read-only text area in a scroll pane and fills it on demand.
 * show joins DisectionEntry titles and texts into one string and passes it to showText, which also
 * makes the frame visible; DbPanel reuses showText for its help text. Layout is manual:
 * layoutComponents sizes the scroll pane to the content pane less a margin, and runs at
 * construction and on every resize.
 */
package unnamed;

import com.eltenex.mongosql.MainWindow;

import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

/**
 * Shows text read-only in a scrollable frame: the parts of a disected statement.
 */
public class ResultWindow
{
    /**
     * Static, so every window of this class and its subclasses starts at the same size.
     */
    private static int windowHeight = 500;
    private static int windowWidth = 700;
    private static int margin = 10;

    private JFrame frame;
    private JTextArea textArea;
    private JScrollPane textScroll;

    public ResultWindow()
    {
        this("mongoSQL - Disect");
    }

    /**
     * Package-private so subclasses such as DbPanel can give their own title.
     */
    ResultWindow(String title)
    {
        frame = new JFrame(title);
        frame.setSize(windowWidth, windowHeight);
        // Closing only hides the frame, so the same instance can be shown again.
        frame.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        frame.setLocationRelativeTo(null);
        // With no layout manager, layoutComponents must place the scroll pane by hand, which is
        // why the resize listener below calls it.
        frame.setLayout(null);

        textArea = new JTextArea();
        textArea.setEditable(false);
        textScroll = new JScrollPane(textArea);
        frame.add(textScroll);

        frame.addComponentListener(new ComponentAdapter()
        {
            public void componentResized(ComponentEvent e)
            {
                layoutComponents();
            }
        });

        layoutComponents();
    }

    /**
     * Entries must all be DisectionEntry, or the cast in the loop throws. Each entry adds title, a
     * blank line, text, a blank line: ("Where", "a = 1") gives "Where\n\na = 1\n\n".
     */
    public final void show(List entries)
    {
        StringBuilder text = new StringBuilder();
        for (DisectionEntry entry : (List<DisectionEntry>) entries)
        {
            text.append(entry.title).append("\n\n").append(entry.text).append("\n\n");
        }
        showText(text.toString());
    }

    final void showText(String text)
    {
        textArea.setText(text);
        // Moves the caret back to the start so a long text opens scrolled to the top.
        textArea.setCaretPosition(0);
        frame.setVisible(true);
    }

    public final void layoutComponents()
    {
        Dimension size = frame.getContentPane().getSize();

        // Leaves margin on every side: a content pane 460 high and 680 wide gives a scroll pane
        // 440 high and 660 wide.
        MainWindow.setBounds(textScroll, margin, margin, size.height - 2 * margin, size.width - 2 * margin);

        MainWindow.revalidateFrame(frame);
        MainWindow.revalidateComponent(textArea);
        MainWindow.revalidateComponent(textScroll);
    }
}
