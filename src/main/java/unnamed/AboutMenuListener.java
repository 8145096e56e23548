/*
 * Opens the About window of the stored MainWindow: each action fetches it through
 * MainWindow.getAboutWindow and calls show on it.
 */
package unnamed;

import com.eltenex.mongosql.MainWindow;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class AboutMenuListener implements ActionListener
{
    private MainWindow mainWindow;

    public AboutMenuListener(MainWindow mainWindow)
    {
        this.mainWindow = mainWindow;
    }

    public void actionPerformed(ActionEvent e)
    {
        MainWindow.getAboutWindow(mainWindow).show();
    }
}
