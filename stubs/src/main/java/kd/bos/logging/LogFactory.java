// Stand-in for the host platform's LogFactory: writes {}-style lines to standard error.
package kd.bos.logging;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            @Override
            public void info(String format, Object... args) {
                write("INFO", format, args);
            }

            @Override
            public void warn(String format, Object... args) {
                write("WARN", format, args);
            }

            @Override
            public void error(String format, Object... args) {
                write("ERROR", format, args);
            }

            @Override
            public void error(String message, Throwable error) {
                // Only the throwable's toString is printed, with no stack trace, unlike a platform
                // logger, which records the exception's stack trace.
                write("ERROR", message + " {}", new Object[]{error});
            }

            private void write(String level, String format, Object[] args) {
                StringBuilder line = new StringBuilder(level).append(' ').append(name).append(": ");
                int arg = 0;
                int from = 0;
                for (int at = format.indexOf("{}"); at >= 0; at = format.indexOf("{}", from)) {
                    line.append(format, from, at).append(args != null && arg < args.length ? args[arg++] : "{}");
                    from = at + 2;
                }
                System.err.println(line.append(format.substring(from)));
            }
        };
    }
}
