// Stand-in for the host platform: a logger; "{}" placeholders take the arguments in order.
package kd.bos.logging;

public interface Log {

    void info(String message);

    void info(String format, Object... args);

    void error(String message);

    void error(Throwable error);

    void error(String message, Throwable error);

    void error(String format, Object... args);
}
