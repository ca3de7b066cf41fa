package kd.sihc.soehrr.business.domain.quickfill;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Rapid-access (quick fetch) rows of soehrr_rapidaccess: which data strategy a report tab (repentryid) fetches with.
 */
public class RapidAccessService extends HRBaseServiceHelper {
    private static final RapidAccessService INSTANCE = new RapidAccessService();

    private RapidAccessService() {
        super("soehrr_rapidaccess");
    }

    public static RapidAccessService ins() {
        return INSTANCE;
    }
}
