// Stand-in for the host platform: a spreadsheet control; the client methods invoked on it are kept in order.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

public class Spread extends Control {
    /** Each call as {method, args...}. */
    public final List<Object[]> invoked = new ArrayList<>();

    public Spread(String key) {
        super(key);
    }

    public void invokeMethod(String method, Object... args) {
        Object[] call = new Object[args.length + 1];
        call[0] = method;
        System.arraycopy(args, 0, call, 1, args.length);
        invoked.add(call);
    }
}
