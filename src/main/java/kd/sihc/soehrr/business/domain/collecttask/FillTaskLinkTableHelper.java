package kd.sihc.soehrr.business.domain.collecttask;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The fill tasks a task quotes from the previous stage: those of the summary report it imported
 * (soehrr_filltasklink, one row per quoted task).
 */
public class FillTaskLinkTableHelper {
    private static final HRBaseServiceHelper LINKS = new HRBaseServiceHelper("soehrr_filltasklink");

    /** Records the fill tasks summed in the imported summary report as quoted by the task, replacing earlier ones. */
    public static void saveFillTaskQuoteLink(long fillTaskId, DynamicObject sumReport) {
        LINKS.deleteByFilter(new QFilter("filltask", "=", fillTaskId).toArray());
        DynamicObject[] links = sumReport.getDynamicObjectCollection("entryentity").stream().map(entry -> {
            DynamicObject link = LINKS.generateEmptyDynamicObject();
            link.set("filltask", fillTaskId);
            link.set("sumreports", sumReport.getPkValue());
            link.set("quotedfilltask", entry.getLong("filltask"));
            return link;
        }).toArray(DynamicObject[]::new);
        LINKS.save(links);
    }

    public static List<Long> lastStageQuotedFillTask(long fillTaskId) {
        return lastStageQuotedFillTask(Collections.singletonList(fillTaskId));
    }

    /** The ids of the tasks the given tasks quote, each once. */
    public static List<Long> lastStageQuotedFillTask(List<Long> fillTaskIds) {
        return Arrays.stream(LINKS.query("quotedfilltask", new QFilter("filltask", "in", fillTaskIds).toArray()))
                .map(link -> link.getLong("quotedfilltask")).distinct().collect(Collectors.toList());
    }
}
