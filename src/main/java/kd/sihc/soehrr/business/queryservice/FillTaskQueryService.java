/*
 * Queries and updates fill-task records of soehrr_filltask through one static helper, and works
 * out which administrative organizations fall within a summary task's scope. Most methods are
 * single queries that differ only in the fields they select and the filters they apply.
 * queryHaschSolutionIds and queryHaschSolutionAllOrgIds expand each task's execution unit into the
 * unit and its subordinates by structure long number prefix, using getLowerOrgIds. The first of
 * the two then subtracts units already covered by other tasks of the same solution.
 * queryNoSummitOfHatchSolution lists, in sort-code order, the quoted names of units whose tasks in
 * the hatch solution are in status A or C.
 */
package kd.sihc.soehrr.business.queryservice;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;

import org.jetbrains.annotations.NotNull;

public class FillTaskQueryService {
    private static final HRBaseServiceHelper FILL_TASK_HELPER = new HRBaseServiceHelper("soehrr_filltask");

    /**
     * Returns the task whose hatchsolution equals the given id, as a loaded object rather than a
     * boolean.
     */
    public DynamicObject isFillTaskExistsByHatchSolutionId(Long solutionId) {
        return FILL_TASK_HELPER.loadDynamicObject(new QFilter("hatchsolution", "=", solutionId).toArray());
    }

    public DynamicObject queryFillTask(Long taskId) {
        return FILL_TASK_HELPER.loadDynamicObject(new QFilter("id", "=", taskId));
    }

    public DynamicObject queryFillTask4MakeupReportInfo(Long taskId) {
        // Loads only id and org.number for the task.
        return FILL_TASK_HELPER.queryOne("id,org.number", new QFilter("id", "=", taskId).toArray());
    }

    public DynamicObject queryFillTask4GzUpdate(Long taskId) {
        return FILL_TASK_HELPER.queryOne("exeunit,solution,fastfillstatus,ismodifyafterfill"
                , new QFilter("id", "=", taskId));
    }

    public DynamicObject queryFastFillStatus(Long taskId) {
        return FILL_TASK_HELPER.queryOne("fastfillstatus", new QFilter("id", "=", taskId));
    }

    public DynamicObject queryFillTaskOrDetail(Long taskId) {
        return FILL_TASK_HELPER.queryOne(
                "id,name,taskstatus,billstatus,reporttype,hatchsolution,fastfillstatus,collecttask,solution,exeunit," +
                        "starttime,endtime", taskId);
    }

    public String queryBillStatusByFillTaskId(Object taskId) {
        // The result is dereferenced directly, so taskId must refer to an existing task.
        return FILL_TASK_HELPER.queryOne("id,billstatus", taskId).getString("billstatus");
    }

    public boolean queryIsmodifyafterfill(Object taskId) {
        return FILL_TASK_HELPER.queryOne("ismodifyafterfill", taskId).getBoolean("ismodifyafterfill");
    }

    /**
     * The ids are primary keys passed straight to the helper.
     */
    public DynamicObject[] queryFillTasks(Object[] taskIds){
        return FILL_TASK_HELPER.loadDynamicObjectArray(taskIds);
    }

    /**
     * Writes the given objects back as they are; callers change the fields before calling this.
     */
    public void updateFillTasks(DynamicObject[] fillTasks){
         FILL_TASK_HELPER.update(fillTasks);
    }

    public DynamicObject queryFillTaskWhenCallBack(Long taskId) {
        return FILL_TASK_HELPER.queryOne("id,billstatus,trepcontent_tag,reportcontent_tag,ismodifyafterfill, submittime", taskId);
    }

    public DynamicObject queryDetailFile(Object taskId, long startNum, long endNum) {
        // Matches the id with startnum at least startNum and endnum at least endNum, and returns
        // the entry's totalnum, uri and rpttpl.
        QFilter[] qFilters = new QFilter("id", QCP.equals, taskId).and("startnum", QCP.large_equals, startNum)
                .and("endnum", QCP.large_equals, endNum).toArray();
        return FILL_TASK_HELPER.queryOne("entryentity.totalnum,entryentity.uri,entryentity.rpttpl"
                , qFilters);
    }

    public DynamicObject[] queryALlFillTasks(long collectId) {
        // A zero id returns null rather than an empty array, so callers must check for null.
        if (collectId == 0) {
            return null;
        }
        QFilter qFilter = new QFilter("solution", QCP.equals, collectId);
        return FILL_TASK_HELPER.loadDynamicObjectArray(qFilter.toArray());
    }

    public DynamicObject[] queryALlFillTasksNoDt(long collectId) {
        if (collectId == 0) {
            return null;
        }
        QFilter qFilter = new QFilter("solution", QCP.equals, collectId);
        return FILL_TASK_HELPER.loadDynamicObjectArray(qFilter.toArray());
    }

    public DynamicObject[] queryALlFillTasksByCollectId(List<Long> collectIdList) {
        QFilter qFilter = new QFilter("solution", QCP.in, collectIdList);
        return FILL_TASK_HELPER.loadDynamicObjectArray(qFilter.toArray());
    }

    public DynamicObject[] queryCertificateById(List<Long> idList, List<String> taskStatus){
        QFilter qFilter = new QFilter("id", QCP.in, idList);
        // An empty status list means no status filter, so all tasks in idList are returned.
        if(taskStatus.size()!=0){
            qFilter.and(new QFilter("taskstatus", QCP.in, taskStatus));
        }
        return FILL_TASK_HELPER.loadDynamicObjectArray(qFilter.toArray());
    }

    /**
     * 获取归集单汇总范围内的单位Id，排除同方案下其他非代填任务单位已覆盖的下级单位，并加入汇总单位
     *
     * @param exeunitId    归集单汇总单位
     * @param fillTaskId    填报单id
     */
    public List<Long> queryHaschSolutionIds(Long exeunitId, Long fillTaskId) {
        // The task's exeunit must be present, because its structlongnumber is read without a
        // check.
        DynamicObject query = FILL_TASK_HELPER.queryOne("id,exeunit,solution,hatchsolution", fillTaskId);
        DynamicObject exeunit = query.getDynamicObject("exeunit");
        String admOrgNumber = exeunit.getString("structlongnumber");
        // Starts from every current, enabled organization under the summary unit, including the
        // unit itself.
        List<Long> admOrgIds = getLowerOrgIds(admOrgNumber);
        long solutionId = query.getLong("solution");
        long hatchsolutionId = query.getLong("hatchsolution");
        // Without a solution the full subtree is returned unchanged.
        if (solutionId != 0) {
            if (hatchsolutionId != 0) {
                // With a hatch solution, other tasks are those whose hatchsolution is this task's
                // solution, or those in the same solution that are not this task and not instead
                // tasks.
                DynamicObject[] objs = FILL_TASK_HELPER.query("id,exeunit"
                        , new QFilter("hatchsolution", QCP.equals, solutionId)
                                .or(new QFilter("solution", QCP.equals, solutionId).and("id", QCP.not_equals, fillTaskId)
                                .and("isinsteadtask", "=", false)).toArray());
                List<Long> resultOrgs = Lists.newArrayListWithCapacity(10);
                // If no other task matches, the code falls through and returns the full subtree.
                if (HRArrayUtils.isNotEmpty(objs)) {
                    List<String> collect = Arrays.stream(objs)
                            .map(obj -> obj.getDynamicObject("exeunit").getString("structlongnumber"))
                            .collect(Collectors.toCollection(() -> Lists.newArrayListWithExpectedSize(10)));
                    for (String orgNumber : collect) {
                        resultOrgs.addAll(getLowerOrgIds(orgNumber));
                    }
                    //取交集
                    List<Long> retainedList = admOrgIds.stream().filter(resultOrgs::contains).collect(Collectors.toList());
                    //取补集
                    List<Long> result = admOrgIds.stream().filter(element -> !retainedList.contains(element))
                            .collect(Collectors.toList());
                    // The summary unit is added back even if another task's subtree covered it.
                    result.add(exeunitId);
                    return result;
                }
            } else {
                DynamicObject[] objs = FILL_TASK_HELPER.query("id,exeunit"
                        , new QFilter("solution", QCP.equals, solutionId)
                                .and("id", QCP.not_equals, fillTaskId)
                                .and("isinsteadtask", "=", false)
                                .toArray());
                if (HRArrayUtils.isNotEmpty(objs)) {
                    List<DynamicObject> collect = Arrays.stream(objs)
                            .map(obj -> obj.getDynamicObject("exeunit"))
                            .collect(Collectors.toCollection(() -> Lists.newArrayListWithExpectedSize(10)));
                    List<Long> resultOrgs = Lists.newArrayListWithCapacity(10);
                    for (DynamicObject org : collect) {
                        String orgLongNumber = org.getString("structlongnumber");
                        // Only units whose long number contains this unit's long number, meaning
                        // units within its subtree, are subtracted.
                        if(orgLongNumber.contains(admOrgNumber)) {
                            resultOrgs.addAll(getLowerOrgIds(orgLongNumber));
                        }
                    }
                    // If no other task sits inside this subtree, the full subtree is returned.
                    if(!resultOrgs.isEmpty()) {
                        //取交集
                        List<Long> retainedList = admOrgIds.stream().filter(resultOrgs::contains).collect(Collectors.toList());
                        //取补集
                        List<Long> result = admOrgIds.stream().filter(element -> !retainedList.contains(element))
                                .collect(Collectors.toList());
                        result.add(exeunitId);
                        return result;
                    }
                }
            }
        }
        return admOrgIds;
    }

    /**
     * 校验哪些单位未填报或者未提交,不存在也算已填报
     * @param fillTaskId 标题填报Id
     * @return list of orgName
     */
    public List<String> queryNoSummitOfHatchSolution(Long fillTaskId){
        // The filter excludes tasks whose hatchsolution is zero, so such a task produces an empty
        // list.
        DynamicObject fillTask = FILL_TASK_HELPER.queryOne("hatchsolution"
                , new QFilter("id", QCP.equals, fillTaskId)
                        .and("hatchsolution", QCP.not_equals, 0L)
                        .toArray());
        List<String> result = Lists.newArrayListWithExpectedSize(10);
        if(!HRObjectUtils.isEmpty(fillTask)){
            long hatchSolutionId = fillTask.getLong("hatchsolution");
            // Loads every task belonging to the hatch solution, including instead tasks.
            DynamicObject[] query = FILL_TASK_HELPER.query("id,taskstatus,insteadunit,exeunit,exeunit.sortcode,isinsteadtask"
                    , new QFilter("solution", QCP.equals, hatchSolutionId).toArray());
            if(HRArrayUtils.isEmpty(query)){
                return result;
            }
            List<DynamicObject> collect = Arrays.stream(query)
                    .sorted((o1, o2) -> {
                        String o1sort = o1.getDynamicObject("exeunit").getString("sortcode");
                        String o2sort = o2.getDynamicObject("exeunit").getString("sortcode");
                        if(o1sort.compareTo(o2sort) > 0){
                            return 1;
                        }else if(o1sort.equals(o2sort)){
                            return Long.compare(getInsteadunitId(o1), getInsteadunitId(o2));
                        }else {
                            return -1;
                        }
                    }).collect(Collectors.toList());
            for(DynamicObject q : collect){
                // Only tasks in status C or A are reported; tasks in any other status are left out
                // of the list.
                if(q.getString("taskstatus").equals("C") || q.getString("taskstatus").equals("A")) {
                    String exeunitName = q.getDynamicObject("exeunit").getString("name");
                    // An instead task is shown as “insteadunit（exeunit” followed by the localized
                    // suffix, for example “P（Q代填）”; others are shown as “exeunit”.
                    if(q.getBoolean("isinsteadtask")){
                        String insteadunitName = q.getDynamicObject("insteadunit").getString("name");
                        result.add("“"+insteadunitName+"（"+exeunitName+
                                ResManager.loadKDString("代填）", "FillTaskQueryService_1", "sihc-soehrr-business") + "”");
                    }else {
                        result.add("“"+exeunitName+"”");
                    }
                }
            }
        }
        return result;
    }

    private long getInsteadunitId(DynamicObject insteadunit){
        // Returns 0 for a missing row or an empty instead unit, which lets the comparator sort
        // such tasks first.
        if(HRObjectUtils.isEmpty(insteadunit) || HRObjectUtils.isEmpty(insteadunit.getDynamicObject("insteadunit"))){
            return 0L;
        }else {
            return insteadunit.getDynamicObject("insteadunit").getLong("id");
        }
    }

    /**
     * 获取标题归集单所有的汇总范围单位Id
     * @param fillTaskId    标题填报单id
     */
    public List<Long> queryHaschSolutionAllOrgIds(Long fillTaskId){
        // fillTaskId must refer to an existing task, because the result is read without a check.
        DynamicObject query = FILL_TASK_HELPER.queryOne("id,exeunit,solution,hatchsolution", fillTaskId);
        long hatchsolution = query.getLong("hatchsolution");
        // A zero hatch solution, or a hatch solution with no tasks, returns an empty list.
        if(hatchsolution != 0){
            DynamicObject[] objs = FILL_TASK_HELPER.query("id,exeunit"
                    , new QFilter("solution", QCP.equals, hatchsolution).toArray());
            if(HRArrayUtils.isNotEmpty(objs)){
                List<String> collect = Arrays.stream(objs)
                        .map(obj -> obj.getDynamicObject("exeunit").getString("structlongnumber"))
                        .collect(Collectors.toCollection(() -> Lists.newArrayListWithExpectedSize(10)));
                List<Long> result = Lists.newArrayListWithCapacity(10);
                for (String orgNumber : collect) {
                    // Subtrees are concatenated without removing duplicates, so nested units can
                    // appear more than once.
                    result.addAll(getLowerOrgIds(orgNumber));
                }
                return result;
            }
        }
        return Lists.newArrayListWithCapacity(10);
    }

    /**
     * 获取包括该编码的所有单位Id
     * @param admOrgNumber 组织长编码
     * @return List of orgId
     */
    @NotNull
    private List<Long> getLowerOrgIds(String admOrgNumber) {
        List<Long> admOrgIds = Lists.newArrayList();
        // The trailing "%" makes a prefix match. A long number X matches X itself and every
        // organization whose long number starts with X, limited to current, enabled records in
        // status C.
        QFilter qFilter = new QFilter("structlongnumber", QCP.like, admOrgNumber + "%")
                .and(new QFilter("iscurrentversion", QCP.equals, "1"))
                .and(new QFilter("status", QCP.equals, "C"))
                .and(new QFilter("enable", QCP.equals, "1"));
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("haos_adminorghr", new QFilter[]{qFilter});
        // The map is keyed by organization id, and each key is cast to Long.
        Arrays.stream(map.keySet().toArray(new Object[0])).forEach(id -> admOrgIds.add((Long) id));
        return admOrgIds;
    }
}
