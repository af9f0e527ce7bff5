// Stand-in for the host platform's logging API: writes to standard error. "{}" placeholders take
// the arguments in turn. Debug and info lines are written only when the system property
// standin.log.info is true; warnings and errors always.
package kd.bos.logging;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return getLog(type.getSimpleName());
    }

    public static Log getLog(String name) {
        return new Log() {
            @Override
            public boolean isInfoEnabled() {
                return Boolean.getBoolean("standin.log.info");
            }

            @Override
            public boolean isDebugEnabled() {
                // Debug follows the info switch and is written with the INFO label in this stub,
                // unlike the platform's logger, which treats debug as a level of its own.
                return isInfoEnabled();
            }

            @Override
            public void debug(String message, Object... args) {
                info(message, args);
            }

            @Override
            public void info(String message, Object... args) {
                if (isInfoEnabled()) {
                    write("INFO", message, args, null);
                }
            }

            @Override
            public void warn(String message, Object... args) {
                write("WARN", message, args, null);
            }

            @Override
            public void warn(String message, Throwable t) {
                write("WARN", message, new Object[0], t);
            }

            @Override
            public void error(String message, Object... args) {
                write("ERROR", message, args, null);
            }

            @Override
            public void error(String message, Throwable t) {
                write("ERROR", message, new Object[0], t);
            }

            private void write(String level, String message, Object[] args, Throwable t) {
                StringBuilder sb = new StringBuilder(level).append(' ').append(name).append(": ");
                int arg = 0;
                String text = String.valueOf(message);
                for (int i = 0; i < text.length(); i++) {
                    if (text.startsWith("{}", i) && args != null && arg < args.length) {
                        sb.append(args[arg++]);
                        i++;
                    } else {
                        sb.append(text.charAt(i));
                    }
                }
                if (t == null && args != null && arg < args.length && args[args.length - 1] instanceof Throwable) {
                    t = (Throwable) args[args.length - 1];
                }
                System.err.println(sb + (t == null ? "" : " " + t));
            }
        };
    }
}
