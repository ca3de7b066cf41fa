/*
 * Two static methods each rewrite one group of summary fields on the ledger from one entry
 * collection, computeTrain from trainentity and computeComp from competeentity; they share no
 * state and neither saves the ledger.
 */
package kd.sihc.soehrr.business.domain.quickfill;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Recomputes the summary fields of a ledger record from its entries. A training row counts towards the
 * "<kind>traintimes" field whose kind its class or channel names; a competition row towards "<category>comptimes",
 * and, when it won an award, "<category>compprizetimes".
 */
public class GZReportComputeService {
    /**
     * A row whose class and channel both name the same kind counts once for it, since the filter
     * ORs the two.
     */
    private static final List<String> TRAIN_KINDS = List.of("zzll", "zyzs", "yyxdq", "xlxwjy", "dx", "xzxy", "qt", "gxky");
    private static final List<String> COMP_CATEGORIES = List.of("gj", "cfl", "csl", "sl", "jt");

    public static void computeTrain(DynamicObject ledger) {
        DynamicObjectCollection trains = ledger.getDynamicObjectCollection("trainentity");
        BigDecimal days = BigDecimal.ZERO;
        for (DynamicObject train : trains) {
            // Days add over every row whatever its kind; with no rows the total stays zero and
            // both flags turn false.
            days = days.add(train.getBigDecimal("trainday"));
        }
        ledger.set("isintrain", !trains.isEmpty());
        ledger.set("isabroadtrain", trains.stream().anyMatch(t -> t.getBoolean("abroadtrain")));
        ledger.set("totaltraindays", days);
        for (String kind : TRAIN_KINDS) {
            // Each kind's count is written even when it is zero.
            ledger.set(kind + "traintimes", (int) trains.stream()
                    .filter(t -> kind.equals(t.getString("trainclass")) || kind.equals(t.getString("trainchannel"))).count());
        }
    }

    public static void computeComp(DynamicObject ledger) {
        DynamicObjectCollection competes = ledger.getDynamicObjectCollection("competeentity");
        ledger.set("iscomp", !competes.isEmpty());
        ledger.set("iscompprize", competes.stream().anyMatch(GZReportComputeService::isPrize));
        for (String category : COMP_CATEGORIES) {
            ledger.set(category + "comptimes", (int) competes.stream()
                    .filter(c -> category.equals(c.getString("competecategory"))).count());
            // Prize counts are a subset of the category's count: three gj rows, one with an award,
            // give gjcomptimes 3 and gjcompprizetimes 1.
            ledger.set(category + "compprizetimes", (int) competes.stream()
                    .filter(c -> category.equals(c.getString("competecategory")) && isPrize(c)).count());
        }
    }

    /**
     * Any non-empty award text marks a prize.
     */
    private static boolean isPrize(DynamicObject compete) {
        return HRStringUtils.isNotEmpty(compete.getString("competeaward"));
    }
}
