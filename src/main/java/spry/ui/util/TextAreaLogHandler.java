package spry.ui.util;

import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

/**
 * The log handler for TextAreaLog, controls flushing and adding to TextArea
 */
public class TextAreaLogHandler extends StreamHandler {

    /** Default max lines to log */
    public static final int DEFAULT_MAX_LINES = 1000;

    // The log destination
    private JTextComponent textComponent = null;
    private JTextArea textArea = null;

    // Maximum lines in the textArea
    private int maxLines = DEFAULT_MAX_LINES;

    // The previous message in this handler
    private String prevMessage = null;

    /**
     * Subclass StreamHandler to create the log handling ability.
     * 
     * @param component
     *            Component where the message appears.
     */
    public TextAreaLogHandler(JTextComponent component) {
        // A JTextArea keeps a rolling history of lines. Any other text component shows only the
        // latest message. A null component sets neither field, so publish only forwards records to
        // StreamHandler.
        if (component instanceof JTextArea) {
            textArea = (JTextArea) component;
        } else {
            textComponent = component;
        }
    }

    /**
     * Add the newly logged item to the underlying text component. Text areas keep only the last
     * maxLines lines; other text components show only the latest message.
     * 
     * @param logRecord
     *            LogRecord of message to log.
     */
    @Override
    public void publish(LogRecord logRecord) {
        if ((textComponent != null || textArea != null) && logRecord != null && logRecord.getMessage() != null) {
            // Write text to the component on the EDT
            final LogRecord finalRecord = logRecord;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // The raw message is used, so record parameters are not substituted into it.
                    String message = finalRecord.getMessage();
                    // Suppress illegal reflective access warnings
                    if (message.contains("llegal reflective") || message.contains("will be denied in a future")
                            || message.contains("org.codehaus.groovy.vmplugin")
                            || message.contains("maintainers of") || message.contains("ll illegal")) {
                        return;
                    }
                    // Prevent repeats
                    if (prevMessage != null && prevMessage.equals(message)) {
                        return;
                    }
                    prevMessage = message;
                    if (textArea != null) {
                        textArea.append(finalRecord.getMessage());
                        if (!finalRecord.getMessage().endsWith(System.getProperty("line.separator"))) {
                            // add a newline to the end if one is not present
                            textArea.append(System.getProperty("line.separator"));
                        }
                        int lines = textArea.getLineCount();
                        // drop the oldest lines if it gets too long
                        if (lines > maxLines) {
                            try {
                                textArea.replaceRange("", 0, textArea.getLineStartOffset(lines - maxLines));
                            } catch (BadLocationException ble) {
                                ble.printStackTrace();
                            }
                        }
                        // scroll to the end
                        textArea.setCaretPosition(textArea.getDocument().getLength());
                    } else if (textComponent != null) {
                        // simply set the text in the other text component
                        textComponent.setText(finalRecord.getMessage());
                        textComponent.setCaretPosition(0);
                    }
                }
            });
        }
        // Every record also goes to StreamHandler, including ones filtered out or ignored above.
        super.publish(logRecord);
    }

}
