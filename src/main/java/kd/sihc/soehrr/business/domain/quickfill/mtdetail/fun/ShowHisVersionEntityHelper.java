/*
 * Provides one shared helper, created lazily through a holder class on first getInstance call. The
 * helper indexes the main-entity-field entries of a list by the row column that holds their id.
 */
package kd.sihc.soehrr.business.domain.quickfill.mtdetail.fun;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 展示多版本实体助手
 */
public class ShowHisVersionEntityHelper {
    private static final Log LOGGER = LogFactory.getLog(ShowHisVersionEntityHelper.class);

    private ShowHisVersionEntityHelper() {
    }

    public static ShowHisVersionEntityHelper getInstance() {
        return Holder.INSTANCE;
    }

    private static class Holder {
        static final ShowHisVersionEntityHelper INSTANCE = new ShowHisVersionEntityHelper();
    }

    /**
     * An empty list gives an empty map; two kept entries with the same listBoidName make
     * Collectors.toMap throw IllegalStateException.
     */
    public Map<String, ShowHisVersionEntity> getMainEntityFieldListByBoidName(List<ShowHisVersionEntity> showHisVersionEntityList) {
        return showHisVersionEntityList.stream()
                .filter(ShowHisVersionEntity::isMainEntityField)
                .collect(Collectors.toMap(ShowHisVersionEntity::getListBoidName, showHisVersionEntity -> showHisVersionEntity));
    }
}
