/*
 * Each time the attached action fires, runs MainWindow.disect on the stored window; it keeps no
 * state of its own.
 */
package unnamed;

import com.eltenex.mongosql.MainWindow;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class DisectListener implements ActionListener
{
    private MainWindow mainWindow;

    public DisectListener(MainWindow mainWindow)
    {
        this.mainWindow = mainWindow;
    }

    public void actionPerformed(ActionEvent e)
    {
        MainWindow.disect(mainWindow);
    }
}
