/*
 * Action listener that shows its internal frame, tries to maximize it, then selects it and brings
 * it to the front of the application's desktop.
 */
package spry.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JInternalFrame;

class ShowInternalFrameListener implements ActionListener {
    private final QuickEditApp app;
    final JInternalFrame frame;

    /**
     * @param app
     * @param frame
     */
    ShowInternalFrameListener(QuickEditApp app, 
    		 JInternalFrame frame) {
        this.app = app;
        this.frame = frame;
    }

    // show the frame maximized and bring it to the front
    public void actionPerformed(ActionEvent e) {
        frame.show();
        try {
            // If maximizing fails, the trace is printed and the frame is still selected and
            // raised.
            frame.setMaximum(true);
        } catch (Exception ex){
            ex.printStackTrace();
        }
        this.app.desktop.setSelectedFrame(frame);
        this.app.desktop.moveToFront(frame);
    }
}
