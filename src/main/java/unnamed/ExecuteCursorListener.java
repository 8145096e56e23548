/*
 * Calls MainWindow.execute with false for its action; ExecuteAllListener makes the same call with
 * true instead.
 */
package unnamed;

import com.eltenex.mongosql.MainWindow;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class ExecuteCursorListener implements ActionListener
{
    private MainWindow mainWindow;

    public ExecuteCursorListener(MainWindow mainWindow)
    {
        this.mainWindow = mainWindow;
    }

    public void actionPerformed(ActionEvent e)
    {
        MainWindow.execute(mainWindow, false);
    }
}
