/*
 * Checks the service's getters against system properties named appparam.soehrr. plus the parameter
 * key, first while unset and then once set.
 */
package kd.sihc.soehrr.business.external;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SystemParamExternalServiceTest {
    /**
     * Every property the test sets; all of them are cleared after each test so values do not leak
     * into other tests.
     */
    private static final String[] KEYS = {"filemaxnum", "datavali", "extpluginpath", "freporttoolbar"};

    @AfterEach
    void unset() {
        for (String key : KEYS) {
            System.clearProperty("appparam.soehrr." + key);
        }
    }

    @Test
    void gettersGiveTheirDefaultsUntilTheParameterIsSet() {
        SystemParamExternalService service = new SystemParamExternalService();
        // Unset defaults: 5000 files, validation off with an empty plugin path, and the toolbar
        // hidden.
        assertEquals(5000, service.getFilemaxnum());
        assertEquals(Pair.of(false, ""), service.getDatavaliParm());
        assertFalse(service.isDislayToolbar(false));

        System.setProperty("appparam.soehrr.filemaxnum", "8000");
        System.setProperty("appparam.soehrr.datavali", "true");
        System.setProperty("appparam.soehrr.extpluginpath", "ext.DataVali");
        System.setProperty("appparam.soehrr.freporttoolbar", "true");
        assertEquals(8000, service.getFilemaxnum());
        assertEquals(Pair.of(true, "ext.DataVali"), service.getDatavaliParm());
        // Once freporttoolbar is true, the argument decides: false shows the toolbar and true
        // hides it.
        assertTrue(service.isDislayToolbar(false));
        assertFalse(service.isDislayToolbar(true));
    }
}
