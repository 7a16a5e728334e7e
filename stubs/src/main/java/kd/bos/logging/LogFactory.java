// Stand-in for the host platform: makes loggers that hand on to java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return new JulLog(Logger.getLogger(type.getName()));
    }

    private static final class JulLog implements Log {

        private final Logger logger;

        private JulLog(Logger logger) {
            this.logger = logger;
        }

        @Override
        public void info(String message) {
            logger.info(message);
        }

        @Override
        public void info(String format, Object... args) {
            if (logger.isLoggable(Level.INFO)) {
                logger.info(fill(format, args));
            }
        }

        @Override
        public void error(String message) {
            logger.severe(message);
        }

        @Override
        public void error(Throwable error) {
            logger.log(Level.SEVERE, String.valueOf(error), error);
        }

        @Override
        public void error(String message, Throwable error) {
            logger.log(Level.SEVERE, message, error);
        }

        @Override
        public void error(String format, Object... args) {
            if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
                Object[] rest = java.util.Arrays.copyOf(args, args.length - 1);
                logger.log(Level.SEVERE, fill(format, rest), (Throwable) args[args.length - 1]);
            } else {
                logger.severe(fill(format, args));
            }
        }

        /** Fills each "{}" with the next argument; arguments left over are appended. */
        private static String fill(String format, Object[] args) {
            StringBuilder text = new StringBuilder();
            int from = 0;
            int index = 0;
            String source = String.valueOf(format);
            while (args != null && index < args.length) {
                int at = source.indexOf("{}", from);
                if (at < 0) {
                    break;
                }
                text.append(source, from, at).append(args[index++]);
                from = at + 2;
            }
            text.append(source.substring(from));
            while (args != null && index < args.length) {
                text.append(' ').append(args[index++]);
            }
            return text.toString();
        }
    }
}
