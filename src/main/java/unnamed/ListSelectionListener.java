/*
 * On every selection change in the list it watches, calls MainWindow.updateTree for the stored
 * window. It implements the Swing interface of the same name, which is therefore written out in
 * full.
 */
package unnamed;

import com.eltenex.mongosql.MainWindow;

import javax.swing.event.ListSelectionEvent;

public final class ListSelectionListener implements javax.swing.event.ListSelectionListener
{
    private MainWindow mainWindow;

    public ListSelectionListener(MainWindow mainWindow)
    {
        this.mainWindow = mainWindow;
    }

    public void valueChanged(ListSelectionEvent e)
    {
        MainWindow.updateTree(mainWindow);
    }
}
