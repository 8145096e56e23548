/*
 * Builds a non-resizable About frame with four centred labels stacked by hand, since the frame has
 * no layout manager. The constructor creates the labels, registers a ResizeListener bound to this
 * instance and lays out once. show makes the frame visible and lays out again. layoutComponents
 * grows the frame a single time, guarded by sized, then places the labels through MainWindow
 * helpers and revalidates.
 */
package unnamed;

import com.eltenex.mongosql.MainWindow;

import java.awt.Dimension;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

public final class AboutWindow
{
    private static String title = "mongoSQL - About";
    private static int windowHeight = 100;
    private static int windowWidth = 100;
    private static int margin = 10;

    private JFrame frame;
    private JLabel titleLabel;
    private JLabel versionLabel;
    private JLabel authorLabel;
    private JLabel emailLabel;

    /**
     * Set by the first layout that sees a non-zero content pane, so the frame is grown only once
     * and later layouts keep that size.
     */
    private boolean sized = false;

    public AboutWindow()
    {
        frame = new JFrame(title);
        frame.setSize(windowWidth, windowHeight);
        frame.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        frame.setLocationRelativeTo(null);
        frame.setLayout(null);
        frame.setResizable(false);

        titleLabel = new JLabel();
        titleLabel.setText("mongoSQL");
        titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
        frame.add(titleLabel);

        versionLabel = new JLabel();
        versionLabel.setText("Version 1.5.001");
        versionLabel.setHorizontalAlignment(SwingConstants.CENTER);
        frame.add(versionLabel);

        authorLabel = new JLabel();
        authorLabel.setText("Written by Northwind Labs");
        authorLabel.setHorizontalAlignment(SwingConstants.CENTER);
        frame.add(authorLabel);

        emailLabel = new JLabel();
        emailLabel.setText("contact@mail.example");
        emailLabel.setHorizontalAlignment(SwingConstants.CENTER);
        frame.add(emailLabel);

        frame.addComponentListener(new ResizeListener(this));

        layoutComponents();
    }

    public final void show()
    {
        frame.setVisible(true);
        // Laid out again after becoming visible, because before that the content pane may still
        // measure zero and the one-time resize would be skipped.
        layoutComponents();
    }

    final void layoutComponents()
    {
        int y, width, height;

        Dimension size = frame.getContentPane().getSize();
        width = size.width;
        height = size.height;

        // Once the content pane has a real size, grow the frame so the content area fits the labels
        if (!sized && height > 0 && width > 0)
        {
            sized = true;
            // The border is the frame size minus the content size. For example, a 100x100 frame
            // with an 84x62 content pane gives borders of 16 and 38, so the frame becomes 316x168.
            // That leaves a 300x130 content area: three margins of 10 plus four rows of 25.
            int windowBorderHeight = windowHeight - height;
            int windowBorderWidth = windowWidth - width;
            int contentHeight = margin + 25 + 25 + margin + 25 + 25 + margin;
            frame.setSize(windowBorderWidth + 300, contentHeight + windowBorderHeight);
        }

        // Title and version sit together, then a margin, then author and e-mail
        y = margin;
        MainWindow.setBounds(titleLabel, y, 0, 25, width);
        y += 25;
        MainWindow.setBounds(versionLabel, y, 0, 25, width);
        y += 25 + margin;
        MainWindow.setBounds(authorLabel, y, 0, 25, width);
        y += 25;
        MainWindow.setBounds(emailLabel, y, 0, 25, width);

        MainWindow.revalidateFrame(frame);
        MainWindow.revalidateComponent(titleLabel);
        MainWindow.revalidateComponent(versionLabel);
        MainWindow.revalidateComponent(authorLabel);
        MainWindow.revalidateComponent(emailLabel);
    }
}
