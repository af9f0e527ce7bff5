// Stand-in for the host platform's logging API.
package kd.bos.logging;

/**
 * Levelled logging: arguments or a throwable.
 */
public interface Log {

    boolean isInfoEnabled();

    boolean isDebugEnabled();

    void debug(String message, Object... args);

    void info(String message, Object... args);

    void warn(String message, Object... args);

    void warn(String message, Throwable t);

    void error(String message, Object... args);

    void error(String message, Throwable t);
}
