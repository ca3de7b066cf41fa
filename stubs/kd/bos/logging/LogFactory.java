// Stand-in for the host platform's log factory: warnings and errors go to standard error; info and debug go
// there too when the system property kd.log.level is info or debug.
package kd.bos.logging;

/**
 * Each getLog call builds a new logger that reads kd.log.level once, when it is created, so later
 * changes to the property do not reach it. Warnings and errors print at every level, and an
 * unknown level acts like warn.
 */
public class LogFactory {
    public static Log getLog(Class<?> owner) {
        return new Log() {
            private final String level = System.getProperty("kd.log.level", "warn");

            private void print(String kind, String format, Object... args) {
                StringBuilder text = new StringBuilder();
                int arg = 0;
                for (int i = 0; i < format.length(); i++) {
                    if (format.startsWith("{}", i) && arg < args.length) {
                        text.append(args[arg++]);
                        i++;
                    } else {
                        text.append(format.charAt(i));
                    }
                }
                System.err.println(kind + " " + owner.getSimpleName() + ": " + text);
                if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
                    ((Throwable) args[args.length - 1]).printStackTrace();
                }
            }

            private boolean on(String wanted) {
                return "debug".equals(level) || wanted.equals(level);
            }

            public void info(String msg) {
                info(msg, new Object[0]);
            }

            public void info(String format, Object... args) {
                if (on("info")) {
                    print("INFO", format, args);
                }
            }

            public void warn(String msg) {
                print("WARN", msg);
            }

            public void warn(String format, Object... args) {
                print("WARN", format, args);
            }

            public void error(String msg) {
                print("ERROR", msg);
            }

            public void error(String msg, Throwable t) {
                print("ERROR", msg, t);
            }

            public void error(String format, Object... args) {
                print("ERROR", format, args);
            }

            public void error(Throwable t) {
                print("ERROR", String.valueOf(t), t);
            }

            public void debug(String format, Object... args) {
                if (isDebugEnabled()) {
                    print("DEBUG", format, args);
                }
            }

            public boolean isDebugEnabled() {
                return "debug".equals(level);
            }
        };
    }
}
