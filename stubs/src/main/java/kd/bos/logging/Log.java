/* Stand-in for the platform's logger: writes through the java.util.logging logger of the class name
   (records name that class as their source). */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {

    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    /**
     * Logs the message with its first "{}" replaced by the argument; the argument is only turned
     * into text when INFO is enabled.
     */
    public void info(String message, Object arg) {
        if (!logger.isLoggable(Level.INFO)) {
            return;
        }
        int index = message.indexOf("{}");
        String text = index < 0 ? message
                : message.substring(0, index) + arg + message.substring(index + 2);
        logger.logp(Level.INFO, logger.getName(), null, text);
    }

    public void error(String message) {
        logger.logp(Level.SEVERE, logger.getName(), null, message);
    }

    public void error(Throwable throwable) {
        logger.logp(Level.SEVERE, logger.getName(), null, String.valueOf(throwable), throwable);
    }
}
