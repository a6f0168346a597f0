/* Stand-in for the host platform: a logger. */
package kd.bos.logging;

public interface Log {
    boolean isInfoEnabled();

    void info(String message);

    void error(Object message);

    void error(String message, Throwable error);
}
