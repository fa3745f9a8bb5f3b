package spry.ui.util;

import javax.swing.RepaintManager;

/**
 * A RepaintManager that swallows ArrayIndexOutOfBoundsExceptions thrown while painting
 * a JTable or its header, such as when the underlying model/view has changed between
 * scheduling a repaint and actually painting the ui.
 */
public class SafeRepaintManager extends RepaintManager {
    /**
     * Only index errors whose stack passes through a paint method of BasicTableUI or
     * BasicTableHeaderUI are swallowed. All others are rethrown.
     */
    @Override
    public void paintDirtyRegions() {
        try {
            super.paintDirtyRegions();
        } catch (ArrayIndexOutOfBoundsException e) {
            // Probably due to changing table model
        	// swallow it only if it came from table or table header painting
        	if (!isTablePaintException(e)) {
        		throw e;
        	}
        }
    }

    private boolean isTablePaintException(ArrayIndexOutOfBoundsException e) {
        StackTraceElement[] stack = e.getStackTrace();
        // The whole stack is searched, so a matching frame at any depth counts.
        for (StackTraceElement element : stack) {
            String className = element.getClassName();
            String methodName = element.getMethodName();

            // Ignoring table and table header rendering.
            if (className.equals("javax.swing.plaf.basic.BasicTableUI") && methodName.startsWith("paint")) {
                return true;
            }
            if (className.equals("javax.swing.plaf.basic.BasicTableHeaderUI") && methodName.startsWith("paint")) {
                return true;
            }
        }
        return false;
    }
}
