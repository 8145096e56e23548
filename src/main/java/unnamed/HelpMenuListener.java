/*
 * Shows the Help window from the menu, making the same call as HelpButtonListener:
 * MainWindow.getDbPanel, then show on the panel.
 */
package unnamed;

import com.eltenex.mongosql.MainWindow;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class HelpMenuListener implements ActionListener
{
    private MainWindow mainWindow;

    public HelpMenuListener(MainWindow mainWindow)
    {
        this.mainWindow = mainWindow;
    }

    public void actionPerformed(ActionEvent e)
    {
        MainWindow.getDbPanel(mainWindow).show();
    }
}
