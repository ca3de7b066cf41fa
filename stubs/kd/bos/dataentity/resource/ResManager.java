// Stand-in for the host platform's resource texts: this stand-in has one language and returns the default text.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String defaultText, String key, String project) {
        return defaultText;
    }

    public static String loadKDString(String defaultText, String key, String project, Object... args) {
        return defaultText;
    }
}
