/*
 * Drives one fill task's detail data through two phases. generateReportInfo gets main data ids
 * from the extension fetch service. In one transaction it replaces the task's existing rows with
 * those ids and marks the task as waiting for pull. Rows still in status "A" are later loaded
 * whole, counted or paged, and passed to makeupReportInfo. That method queries business data for
 * them, fills task fields, sets status "B", saves in batches, runs rules or plugins, updates main
 * data and executes save on the entity named by getGzListName.
 */
package kd.sihc.soehrr.business.domain.quickfill.mtdetail.fetchdata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.sdk.sihc.soehrr.business.fetchdata.AbstractReportDetailService;
import kd.sdk.sihc.soehrr.business.fetchdata.MtDetailConfig;
import kd.sihc.soebs.common.util.EntityFieldUtils;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskService;
import kd.sihc.soehrr.business.domain.quickfill.FastFillReportService;
import kd.sihc.soehrr.business.domain.quickfill.GzReportDataSet2DynamicObjectHelper;
import kd.sihc.soehrr.business.domain.quickfill.RuleEngineHelper;
import kd.sihc.soehrr.business.domain.quickfill.ruleConvert.RuleConvertService;
import kd.sihc.soehrr.common.utils.SoehrrExtServiceManager;

import org.apache.commons.lang3.time.StopWatch;

public class ReportDetailMaintainer implements Serializable {

  private static final long serialVersionUID = 1L;

  private static final Log LOG = LogFactory.getLog(ReportDetailMaintainer.class);
  private static final int INVOKE_DROOLRULE_SIZE = 500;
  private static final int INVOKE_DROOLPLUGIN_SIZE = 10000;
  private final MtDetailConfig mtDetailConfig;

  private final AbstractReportDetailService reportDetailService;

  private final FastFillReportService fastFillReportService;

  private final DynamicObject fillTaskDO;

  private final String datasourceProps;

  /**
   * The fetch service is chosen by SoehrrExtServiceManager from the config. The fill task record
   * and the full property list of the list entity are loaded once here and reused in every batch.
   */
  public ReportDetailMaintainer(MtDetailConfig mtDetailConfig) {
    this.mtDetailConfig = mtDetailConfig;
    reportDetailService = SoehrrExtServiceManager.getFetchDataService(mtDetailConfig);
    fastFillReportService = new FastFillReportService(mtDetailConfig.getGzListName());
    fillTaskDO = FillTaskService.ins().queryOne(mtDetailConfig.getFillTaskId());
    datasourceProps = EntityFieldUtils.getAllProperties(mtDetailConfig.getGzListName());

    LOG.info("LogReportDetailMaintainer.mtDetailConfig:{}", mtDetailConfig);
  }

  public int getSaveDataBatchCount() {
    return reportDetailService.getSaveDataBatchCount();
  }

  /**
   * 查询主表主键IDList 业务表的id
   */
  public List<Long> queryAllPk() {
    StopWatch stopWatch = new StopWatch("ReportDetailMaintainer.queryAllPk");
    stopWatch.start();
    List<Long> idList = reportDetailService.queryMainDataId();

    stopWatch.stop();
    LOG.info("LogReportDetailMaintainer.queryAllPk idSize:{}, cost:{}", idList.size(), stopWatch.toString());
    return idList;
  }

  /**
   * 根据主表实体id的List<Long>，查询业务表数据并组装成Dataset
   */
  public DataSet queryDataSet(List<Long> mainDataIdList) {
    StopWatch stopWatch = new StopWatch("ReportDetailMaintainer.queryDataSet");
    stopWatch.start();
    DataSet dataSet = reportDetailService.queryData(mainDataIdList);
    stopWatch.stop();
    LOG.info("LogReportDetailMaintainer.queryDataSet cost:{}", stopWatch.toString());
    return dataSet;
  }

  /**
   * 生成待补录数据
   */
  public void generateReportInfo() {
    StopWatch stopWatch = new StopWatch("ReportDetailMaintainer.generateReportInfo");
    stopWatch.start();
    List<Long> mainDataIdList;
    Long fillTaskId = mtDetailConfig.getFillTaskId();
    //获取主实体的id
    try {
      mainDataIdList = queryAllPk();
    } catch (Exception exception) {
      LOG.error("generateReportInfo error1:", exception);
      throw exception;
    }
    // When there are no main ids, nothing is deleted, so the task's existing rows stay as they
    // are.
    if (CollectionUtils.isEmpty(mainDataIdList)) {
      LOG.warn("LogReportDetailMaintainer.generateReportInfo queryPk is Empty");
      return;
    }
    //事务
    try (TXHandle txHandle = TX.required("generateReportInfo")) {
      try {
        //删除该填报任务已有的补录数据，再保存主实体的id
        fastFillReportService.deleteByFillTaskId(fillTaskId);
        reportDetailService.saveMainDataId(mainDataIdList);
        //修改填报任务的快速补录状态为待拉取数据
        FillTaskService.ins().setFastFillStatusWaitPull(fillTaskId);
      } catch (Exception exception) {
        txHandle.markRollback();
        LOG.error("LogReportDetailMaintainer.generateReportInfo error: ", exception);
        throw exception;
      }
    }
    stopWatch.stop();
    LOG.info("LogReportDetailMaintainer.generateReportInfo cost:{}", stopWatch.toString());
  }


  /**
   * Rows with fillbusinessstatus "A" are those still waiting for makeup. makeupReportInfo saves
   * processed rows as "B", so they drop out of this filter.
   */
  public DynamicObject[] queryWaitMakeupData() {
    return fastFillReportService.loadDynamicObjectArray(new QFilter[]{
        new QFilter("filltask", "=", mtDetailConfig.getFillTaskId()),
        new QFilter("fillbusinessstatus", "=", "A")});
  }


  public int getWaitMakeupDataBatchCount() {
    return ORM.create().count(this.getClass().getName(), fastFillReportService.getEntityName(),
        new QFilter[]{new QFilter("filltask", "=", mtDetailConfig.getFillTaskId()),
        new QFilter("fillbusinessstatus", "=", "A")});
  }


  /**
   * Always reads from offset 0 ordered by id. Repeated calls move forward only because handled
   * rows are saved as status "B". Loaded objects carry only the properties collected in the
   * constructor.
   */
  public DynamicObject[] pagingLoadWaitMakeupData(int pageSize) {
    return BusinessDataServiceHelper.load(fastFillReportService.getEntityName(), datasourceProps,
        new QFilter[]{new QFilter("filltask", "=", mtDetailConfig.getFillTaskId()),
        new QFilter("fillbusinessstatus", "=", "A")}
        , "id asc", 0, pageSize);
  }

  /**
   * 根据主表实体id查询数据，更新数据，保存时补录，保存后触发rule
   *
   * @param waitMakeupDataDOArr 待补录数据动态对象数据，表示需要补录的数据
   */
  public void makeupReportInfo(DynamicObject[] waitMakeupDataDOArr) {
    StopWatch stopWatch = new StopWatch("ReportDetailMaintainer.makeupReportInfo");
    stopWatch.start();
    // Each waiting row stores its main data id in the property named by the fetch service, and
    // these ids drive the business data query.
    List<Long> mainDataIdList =
        Arrays.stream(waitMakeupDataDOArr)
            .map(dy -> dy.getLong(reportDetailService.getMainDataProperty())).collect(
                Collectors.toList());

    try (DataSet dataSet = queryDataSet(mainDataIdList)) {
      try {
        // A null data set ends the call without saving anything, leaving the rows in status "A".
        if (dataSet == null) {
          LOG.warn("LogReportDetailMaintainer.makeupReportInfo dataSet is Empty");
          stopWatch.stop();
          return;
        }
        List<DynamicObject> dynamicObjectList = new GzReportDataSet2DynamicObjectHelper()
            .dataSet2DynamicObj(dataSet, waitMakeupDataDOArr, mtDetailConfig.getFieldMapping(),
                reportDetailService.getMainDataProperty());
        //按填报任务设置数据的日期、任务、分类、填报单位和业务状态
        updateByFillTask(dynamicObjectList);

        //分批调用，规则方式每批次最多500条，插件方式每批次最多10000条
        int droolSize = "0".equals(mtDetailConfig.getTransMode()) ? INVOKE_DROOLRULE_SIZE : INVOKE_DROOLPLUGIN_SIZE;
        IntStream.range(0, (dynamicObjectList.size() + droolSize - 1) / droolSize)
            .mapToObj(
                index -> dynamicObjectList.subList(index * droolSize,
                    Math.min((index + 1) * droolSize, dynamicObjectList.size())))
            .forEach(invokeDroolDOList -> {
              //去重
              invokeDroolDOList = invokeDroolDOList.stream().distinct().collect(Collectors.toList());
              try (TXHandle txHandle = TX.required("makeupReportInfo")) {
                fastFillReportService.save(invokeDroolDOList.toArray(new DynamicObject[0]));
                try {
                  // After saving, the batch is reloaded by id. Rules, plugins and the main data
                  // update all work on these reloaded objects, not on the in-memory list.
                  DynamicObject[] dynamicObjects = fastFillReportService
                      .loadDynamicObjectArray(invokeDroolDOList.stream().map(dy -> dy.getLong("id"))
                          .toArray());
                  // In rule mode the rule engine runs only if the config found a matching scene, and
                  // it uses the fill task's org number. In plugin mode the plugin paths are
                  // collected and converted only if the config list is not empty.
                  if ("0".equals(mtDetailConfig.getTransMode())) {
                    if (mtDetailConfig.isExistScene()) {
                      RuleEngineHelper.ins()
                          .generalRule(dynamicObjects, mtDetailConfig.getDroolsConfig(),
                              fillTaskDO.getString("org.number"));
                    }
                  } else {
                    List<String> plugins = new ArrayList<>(3);
                    if (!CollectionUtils.isEmpty(mtDetailConfig.getDroolsConfig())) {
                      for (Map<String, String> plugin : mtDetailConfig.getDroolsConfig()) {
                        plugins.add(plugin.get("pluginpath"));
                      }
                      new RuleConvertService().pushRuleConvert(plugins, Arrays.asList(dynamicObjects));
                    }
                  }
                  // Main data is updated first, then saved through the list entity's save operation
                  // with the option from getOption.
                  reportDetailService.updateMainData(dynamicObjects);
                  OperationServiceHelper.executeOperate("save", mtDetailConfig.getGzListName(),
                      dynamicObjects, getOption());
                } catch (Exception exception) {
                  // A failing batch is rolled back, so its rows stay in status "A", and the error
                  // stops the remaining batches and reaches the caller.
                  txHandle.markRollback();
                  LOG.error("LogReportDetailMaintainer.makeupReportInfo invokeRule error: ",
                      exception);
                  throw exception;
                }
              }
            });

      } catch (Exception exception) {
        // Errors outside the per-batch work, such as during conversion, are logged and rethrown,
        // as in generateReportInfo.
        LOG.error("LogReportDetailMaintainer.makeupReportInfo error: ", exception);
        throw exception;
      }
      stopWatch.stop();
      LOG.info("LogReportDetailMaintainer.makeupReportInfo cost:{}", stopWatch.toString());
    }

  }

  private OperateOption getOption() {
    OperateOption operateOption = OperateOption.create();
    operateOption.setVariableValue("ishasright", "true");
    return operateOption;
  }


  /**
   * 更改DynamicObject对象
   */
  private void updateByFillTask(List<DynamicObject> gzReportDOList) {

    // Every converted object gets the period, fill task, collect task, classification and fill
    // unit from the config, plus status "B". Once saved, it no longer matches the status "A"
    // queries.
    for (DynamicObject gzReportDO : gzReportDOList) {
      gzReportDO.set("startdate", mtDetailConfig.getDataStartTime());
      gzReportDO.set("enddate", mtDetailConfig.getDataEndTime());
      gzReportDO.set("filltask", mtDetailConfig.getFillTaskId());
      gzReportDO.set("collecttask", mtDetailConfig.getCollectTaskId());
      gzReportDO.set("reportclassify", mtDetailConfig.getReportClassifyId());
      gzReportDO.set("fillunit", mtDetailConfig.getAdminOrgId());
      gzReportDO.set("fillbusinessstatus", "B");

    }

  }
}
