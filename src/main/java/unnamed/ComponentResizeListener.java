/*
 * On each resize of the component it is registered with, passes the stored MainWindow to
 * MainWindow.relayout so the window can lay itself out again.
 */
package unnamed;

import com.eltenex.mongosql.MainWindow;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

public final class ComponentResizeListener extends ComponentAdapter
{
    private MainWindow mainWindow;

    public ComponentResizeListener(MainWindow mainWindow)
    {
        this.mainWindow = mainWindow;
    }

    public void componentResized(ComponentEvent e)
    {
        MainWindow.relayout(mainWindow);
    }
}
