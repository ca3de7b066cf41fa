// Stand-in for the host platform's request context: tenant, account and current user come from the settings file
// host.properties on the class path; a system property of the same name overrides a setting.
package kd.bos.context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.UUID;

public class RequestContext {
    private static final RequestContext CONTEXT = new RequestContext();
    private final Properties settings = new Properties();
    private final String globalSessionId = UUID.randomUUID().toString();

    private RequestContext() {
        try (InputStream in = RequestContext.class.getResourceAsStream("/host.properties")) {
            if (in != null) {
                settings.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read host.properties", e);
        }
    }

    public static RequestContext get() {
        return CONTEXT;
    }

    /** A host setting, or the given default. */
    public String getSetting(String key, String defaultValue) {
        return System.getProperty(key, settings.getProperty(key, defaultValue));
    }

    public long getCurrUserId() {
        return Long.parseLong(getSetting("user.id", "0"));
    }

    public String getTenantId() {
        return getSetting("tenant.id", "");
    }

    public String getAccountId() {
        return getSetting("account.id", "");
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }
}
