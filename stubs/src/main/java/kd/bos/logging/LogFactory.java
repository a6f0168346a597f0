/* Stand-in for the host platform: loggers writing to standard error; info only with -Dhost.log.info=true. */
package kd.bos.logging;

public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> owner) {
        return new Log() {
            @Override
            public boolean isInfoEnabled() {
                return Boolean.getBoolean("host.log.info");
            }

            @Override
            public void info(String message) {
                if (isInfoEnabled()) {
                    System.err.println("INFO " + owner.getSimpleName() + ": " + message);
                }
            }

            @Override
            public void error(Object message) {
                System.err.println("ERROR " + owner.getSimpleName() + ": " + message);
            }

            @Override
            public void error(String message, Throwable error) {
                error(message + " " + error);
            }
        };
    }
}
