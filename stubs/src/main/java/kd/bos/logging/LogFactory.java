// Stand-in for the host platform's kd.bos.logging.LogFactory: hands on to java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {
    public static Log getLog(Class<?> cls) {
        return getLog(cls.getName());
    }

    public static Log getLog(String name) {
        Logger logger = Logger.getLogger(name);
        return new Log() {
            private String fill(String msg, Object... args) {
                if (msg == null || args == null) {
                    return msg;
                }
                StringBuilder sb = new StringBuilder();
                int from = 0;
                for (Object a : args) {
                    int at = msg.indexOf("{}", from);
                    if (at < 0) {
                        break;
                    }
                    sb.append(msg, from, at).append(a);
                    from = at + 2;
                }
                return sb.append(msg.substring(from)).toString();
            }

            private Throwable last(Object... args) {
                return args != null && args.length > 0 && args[args.length - 1] instanceof Throwable
                        ? (Throwable) args[args.length - 1] : null;
            }

            public void info(String msg) {
                logger.info(msg);
            }

            public void info(String msg, Object... args) {
                logger.log(Level.INFO, fill(msg, args), last(args));
            }

            public void warn(String msg) {
                logger.warning(msg);
            }

            public void warn(String msg, Object... args) {
                logger.log(Level.WARNING, fill(msg, args), last(args));
            }

            public void warn(String msg, Throwable t) {
                logger.log(Level.WARNING, msg, t);
            }

            public void error(String msg) {
                logger.severe(msg);
            }

            public void error(String msg, Object... args) {
                logger.log(Level.SEVERE, fill(msg, args), last(args));
            }

            public void error(String msg, Throwable t) {
                logger.log(Level.SEVERE, msg, t);
            }

            public void error(Throwable t) {
                logger.log(Level.SEVERE, String.valueOf(t), t);
            }

            public void debug(String msg) {
                logger.fine(msg);
            }

            public void debug(String msg, Object... args) {
                logger.log(Level.FINE, fill(msg, args), last(args));
            }

            public boolean isDebugEnabled() {
                return logger.isLoggable(Level.FINE);
            }

            public boolean isInfoEnabled() {
                return logger.isLoggable(Level.INFO);
            }
        };
    }
}
