// Stand-in for the host platform's logger: writes through java.util.logging with "{}" placeholders.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {

    private final String name;
    private final Logger logger;

    Log(String name) {
        this.name = name;
        this.logger = Logger.getLogger(name);
    }

    public void info(String msg) {
        write(Level.INFO, msg, null);
    }

    public void info(String format, Object... args) {
        write(Level.INFO, format, args);
    }

    public void warn(String format, Object... args) {
        write(Level.WARNING, format, args);
    }

    public void error(String msg) {
        write(Level.SEVERE, msg, null);
    }

    public void error(String msg, Throwable t) {
        if (logger.isLoggable(Level.SEVERE)) {
            logger.logp(Level.SEVERE, name, null, msg, t);
        }
    }

    public void error(String format, Object... args) {
        write(Level.SEVERE, format, args);
    }

    public void error(Throwable t) {
        if (logger.isLoggable(Level.SEVERE)) {
            logger.logp(Level.SEVERE, name, null, t == null ? "null" : String.valueOf(t.getMessage()), t);
        }
    }

    private void write(Level level, String format, Object[] args) {
        if (!logger.isLoggable(level)) {
            return;
        }
        if (args == null || args.length == 0) {
            logger.logp(level, name, null, format);
            return;
        }
        StringBuilder sb = new StringBuilder();
        String text = String.valueOf(format);
        int argIndex = 0;
        int from = 0;
        int at;
        while (argIndex < args.length && (at = text.indexOf("{}", from)) >= 0) {
            sb.append(text, from, at).append(String.valueOf(args[argIndex++]));
            from = at + 2;
        }
        sb.append(text.substring(from));
        // A throwable left over after the placeholders is logged with its stack trace.
        Throwable thrown = null;
        if (argIndex < args.length && args[args.length - 1] instanceof Throwable) {
            thrown = (Throwable) args[args.length - 1];
        }
        if (thrown != null) {
            logger.logp(level, name, null, sb.toString(), thrown);
        } else {
            logger.logp(level, name, null, sb.toString());
        }
    }
}
