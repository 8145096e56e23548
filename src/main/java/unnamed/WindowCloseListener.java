/*
 * When the window is closing, saves the script through MainWindow.storeScript first and then stops
 * the timer through MainWindow.stopTimer.
 */
package unnamed;

import com.eltenex.mongosql.MainWindow;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public final class WindowCloseListener extends WindowAdapter
{
    private MainWindow mainWindow;

    public WindowCloseListener(MainWindow mainWindow)
    {
        this.mainWindow = mainWindow;
    }

    public void windowClosing(WindowEvent e)
    {
        MainWindow.storeScript(mainWindow);
        MainWindow.stopTimer(mainWindow);
    }
}
