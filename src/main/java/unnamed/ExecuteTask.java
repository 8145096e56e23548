/*
 * A timer task that stops the window's timer when it fires and then asks for the highlighting to
 * be updated.
 */
package unnamed;

import com.eltenex.mongosql.MainWindow;

import java.util.TimerTask;

import javax.swing.SwingUtilities;

public final class ExecuteTask extends TimerTask
{
    private MainWindow mainWindow;

    public ExecuteTask(MainWindow mainWindow)
    {
        this.mainWindow = mainWindow;
    }

    public void run()
    {
        MainWindow.stopTimer(mainWindow);
        // The task runs on the timer's thread, so the Swing update is queued onto the event
        // dispatch thread.
        SwingUtilities.invokeLater(() -> MainWindow.updateHighlighting(mainWindow));
    }
}
