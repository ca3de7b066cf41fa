package kd.sihc.soehrr.business.domain.collecttask;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soehrr.business.queryservice.ReportQueryService;
import kd.sihc.soehrr.common.entity.cyccollecttask.HandelCollectTaskIdLinkEntity;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Domain service of collect tasks (soehrr_collecttask), the solutions that fill tasks belong to.
 */
public class CollectTaskService extends HRBaseServiceHelper {
    private static final CollectTaskService INSTANCE = new CollectTaskService();

    public CollectTaskService() {
        super("soehrr_collecttask");
    }

    public static CollectTaskService ins() {
        return INSTANCE;
    }

    /** Writes each entity's chain of solution ids onto the collect task of its solution. */
    public void updateIdLinks(List<HandelCollectTaskIdLinkEntity> linkEntities) {
        Map<Long, String> idLinksBySolution = linkEntities.stream().collect(Collectors.toMap(
                HandelCollectTaskIdLinkEntity::getSolutionId, HandelCollectTaskIdLinkEntity::getIdLinks, (a, b) -> b));
        DynamicObject[] collectTasks = loadDynamicObjectArray(idLinksBySolution.keySet().toArray());
        for (DynamicObject collectTask : collectTasks) {
            collectTask.set("idlinks", idLinksBySolution.get(collectTask.getLong("id")));
        }
        update(collectTasks);
    }

    /**
     * The templates (number, name) of the unit's reports in the solution, in the order the solution lists their
     * tab entries (taskfillobjs); the order is the sheet order of the unit's fill task.
     */
    public List<Pair<String, String>> getCollectRpttplNumberAndNames(Long solutionId, long exeunitId) {
        DynamicObject solution = loadSingle(solutionId);
        List<Long> order = solution == null ? Arrays.asList() : solution.getDynamicObjectCollection("taskfillobjs").stream()
                .map(obj -> obj.getLong("repentryid")).collect(Collectors.toList());
        List<Long> fillTaskIds = Arrays.stream(FillTaskService.ins().query("id", new QFilter("solution", "=", solutionId)
                .and("exeunit.id", "=", exeunitId).toArray())).map(task -> task.getLong("id")).collect(Collectors.toList());
        return Arrays.stream(new ReportQueryService().queryReportByFillTasks(fillTaskIds))
                .sorted(Comparator.comparingInt(report -> order.indexOf(report.getLong("repentryid"))))
                .map(report -> Pair.of(report.getString("rpttpl.number"), report.getString("rpttpl.name")))
                .distinct().collect(Collectors.toList());
    }

    /** "name(number)" of the template of the sheet, or the sheet number when the unit has no such report. */
    public String getRpttplNameWithNumber(Long solutionId, long exeunitId, String sheetNumber) {
        return getCollectRpttplNumberAndNames(solutionId, exeunitId).stream().filter(pair -> pair.getKey().equals(sheetNumber))
                .map(pair -> pair.getValue() + "(" + pair.getKey() + ")").findFirst().orElse(sheetNumber);
    }
}
