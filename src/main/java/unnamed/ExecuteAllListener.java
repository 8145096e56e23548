/*
 * Calls MainWindow.execute with true for its action; ExecuteCursorListener makes the same call
 * with false instead.
 */
package unnamed;

import com.eltenex.mongosql.MainWindow;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class ExecuteAllListener implements ActionListener
{
    private MainWindow mainWindow;

    public ExecuteAllListener(MainWindow mainWindow)
    {
        this.mainWindow = mainWindow;
    }

    public void actionPerformed(ActionEvent e)
    {
        MainWindow.execute(mainWindow, true);
    }
}
