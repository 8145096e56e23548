/*
 * Each time the component it is added to is resized, calls layoutComponents on the stored
 * AboutWindow.
 */
package unnamed;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

public final class ResizeListener extends ComponentAdapter
{
    private AboutWindow aboutWindow;

    public ResizeListener(AboutWindow aboutWindow)
    {
        this.aboutWindow = aboutWindow;
    }

    public void componentResized(ComponentEvent e)
    {
        aboutWindow.layoutComponents();
    }
}
