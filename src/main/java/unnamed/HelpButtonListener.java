/*
 * Shows the Help window: fetches the DbPanel through MainWindow.getDbPanel and calls its show,
 * which displays the loaded help text.
 */
package unnamed;

import com.eltenex.mongosql.MainWindow;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class HelpButtonListener implements ActionListener
{
    private MainWindow mainWindow;

    public HelpButtonListener(MainWindow mainWindow)
    {
        this.mainWindow = mainWindow;
    }

    public void actionPerformed(ActionEvent e)
    {
        MainWindow.getDbPanel(mainWindow).show();
    }
}
