/*
 * After every key release in the component it is attached to, calls MainWindow.scheduleRefresh for
 * the stored window.
 */
package unnamed;

import com.eltenex.mongosql.MainWindow;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

public final class ScriptKeyListener extends KeyAdapter
{
    private MainWindow mainWindow;

    public ScriptKeyListener(MainWindow mainWindow)
    {
        this.mainWindow = mainWindow;
    }

    public void keyReleased(KeyEvent e)
    {
        MainWindow.scheduleRefresh(mainWindow);
    }
}
