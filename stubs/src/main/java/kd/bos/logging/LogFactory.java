// Stand-in for the host platform's log factory: hands out loggers backed by java.util.logging.
package kd.bos.logging;

public class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        return new Log(clazz.getName());
    }
}
