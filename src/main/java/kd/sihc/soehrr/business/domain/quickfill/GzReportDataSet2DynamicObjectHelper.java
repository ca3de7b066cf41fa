/*
 * Creates the initial ledger rows for a fill task and fills existing ledger objects from a query
 * result. saveEmployeeId builds one new record per employee through GzReportService and saves them
 * all in a single batch. dataSet2DynamicObj matches each DataSet row to a given object by its id
 * column and copies the mapped columns into that object's properties, converting each value by the
 * target property's Java type. Objects are changed in place and returned in DataSet row order. A
 * failure on one column is recorded and logged once, and it does not stop the conversion.
 */
package kd.sihc.soehrr.business.domain.quickfill;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soehrr.business.servicehelper.ServiceFactory;

/**
 * 干部台账
 */
public class GzReportDataSet2DynamicObjectHelper {
    private static final Log LOG = LogFactory.getLog(GzReportDataSet2DynamicObjectHelper.class);

    /**
     * 保存员工集合
     */
    public void saveEmployeeId(List<Long> employeeIds, Long fillTaskId) {
        // An empty list saves nothing. A null list throws, because isEmpty is called on it.
        if (employeeIds.isEmpty()) {
            return;
        }
        GzReportService gzReportService = ServiceFactory.getService(GzReportService.class);
        List<DynamicObject> result = Lists.newArrayListWithCapacity(employeeIds.size());

        for (Long employeeId : employeeIds) {
            DynamicObject obj = gzReportService.generateObj();
            // 员工
            obj.set("employee", employeeId);
            obj.set("filltask", fillTaskId);
            // 未操作
            obj.set("fillbusinessstatus", "A");
            result.add(obj);
        }
        // All new records are written in one save call.
        gzReportService.save(result);
    }

    /**
     * 将DataSet转换为集合
     *
     * @param dataSet       队列
     * @param objects       原始集合
     * @param fieldsMapping 字段映射
     * @param mainDataProp  主键名称
     * @return 最终的结果集，目前并不保持原本的顺序
     */
    public List<DynamicObject> dataSet2DynamicObj(DataSet dataSet,
                                                  DynamicObject[] objects,
                                                  Map<String, String> fieldsMapping,
                                                  String mainDataProp) {
        // mainDataProp is required because it provides the keys of the lookup map built below.
        if (HRStringUtils.isEmpty(mainDataProp)) {
            throw new IllegalArgumentException("mainDataProp");
        }
        if (HRArrayUtils.isEmpty(objects) || objects.length == 0) {
            LOG.info(" GzReportDataSet2DynamicObjectHelper objects size :{}", objects == null ? 0 : objects.length);
            return Collections.emptyList();
        }

        // Property metadata is read from the first object only, so all objects are expected to
        // share one entity type.
        DataEntityPropertyCollection properties = objects[0].getDataEntityType().getProperties();

        // 预先校验字段映射信息
        Map<String, String> validMapping = new HashMap<>(fieldsMapping.size());
        // Entries with an empty DataSet column name (key) or an empty target property (value) are
        // dropped. If none remain, an empty list is returned.
        for (Map.Entry<String, String> entry : fieldsMapping.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (HRStringUtils.isEmpty(key) || HRStringUtils.isEmpty(value)) {
                continue;
            }
            validMapping.put(key, value);
        }
        LOG.info(" GzReportDataSet2DynamicObjectHelper validMapping size :{}", validMapping.size());
        if (validMapping.isEmpty()) {
            return Collections.emptyList();
        }

        // Objects are keyed by the Long value of mainDataProp, and a duplicate key keeps the last
        // object. DataSet rows are looked up by their "id" column, so mainDataProp must carry the
        // same value as that column.
        Map<Long, DynamicObject> objectMap = new HashMap<>(objects.length * 2);
        for (DynamicObject obj : objects) {
            objectMap.put(obj.getLong(mainDataProp), obj);
        }

        // 拿到查询字段
        Set<String> fieldNameSet = Arrays.stream(dataSet.getRowMeta().getFields())
                .map(Field::getName)
                .collect(Collectors.toSet());
        List<DynamicObject> objs = Lists.newArrayListWithCapacity(10);
        Iterator<Row> iterator = dataSet.iterator();
        Map<String, String> keyErrorMap = new HashMap<>(validMapping.size());
        // Rows whose id matches no object are skipped. A matched object is appended once for each
        // row that carries its id.
        while (iterator.hasNext()) {
            Row row = iterator.next();
            DynamicObject obj = objectMap.get(row.getLong("id"));
            if (obj == null) {
                continue;
            }

            for (Map.Entry<String, String> entry : validMapping.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                try {
                    // Mapped columns that the DataSet does not contain are ignored.
                    if (!fieldNameSet.contains(key)) {
                        continue;
                    }

                    // The Java type of the target property decides how the value is read from the
                    // row.
                    Class<?> propertyType = properties.get(value).getPropertyType();
                    if (propertyType == DynamicObject.class) {
                        // 非人员的 .name 字段改用对应的基础资料字段或其ID取值
                        if (key.endsWith(".name") && !"person".equals(key.substring(0, key.length() - 5))) {
                            String baseField = key.substring(0, key.length() - 5);
                            if (fieldNameSet.contains(baseField)) {
                                key = baseField;
                            } else if (fieldNameSet.contains(baseField + ".id")) {
                                key = baseField + ".id";
                            } else {
                                key = null;
                            }
                        }
                        // An empty source value never overwrites the target property. The same
                        // rule applies to the typed branch below.
                        if (!HRStringUtils.isEmpty(key) && !HRObjectUtils.isEmpty(row.get(key))) {
                            obj.set(value, row.get(key));
                        }
                        continue;
                    }

                    Object o = row.get(key);
                    if (HRObjectUtils.isEmpty(o)) {
                        continue;
                    }
                    if (propertyType == String.class) {
                        obj.set(value, row.getString(key));
                    } else if (propertyType == Long.class) {
                        obj.set(value, row.getLong(key));
                    } else if (propertyType == Integer.class) {
                        obj.set(value, row.getInteger(key));
                    } else if (propertyType == Date.class) {
                        obj.set(value, row.getDate(key));
                    } else if (propertyType == OrmLocaleValue.class) {
                        // Localized values are stored as their current-locale string.
                        obj.set(value, ((OrmLocaleValue) o).getLocaleValue());
                    } else if (propertyType == LocaleString.class) {
                        obj.set(value, ((LocaleString) o).getLocaleValue());
                    } else if (propertyType == Boolean.class) {
                        obj.set(value, row.getBoolean(key));
                    } else if (propertyType == Double.class) {
                        obj.set(value, row.getDouble(key));
                    } else if (propertyType == BigDecimal.class) {
                        obj.set(value, row.getBigDecimal(key));
                    } else {
                        // Any other property type receives the raw row value unchanged.
                        obj.set(value, row.get(key));
                    }
                } catch (Exception e) {
                    // Only the first message for each key is kept, so the final log lists each
                    // failing column once.
                    if (!keyErrorMap.containsKey(key)) {
                        keyErrorMap.put(key, e.getMessage());
                    }
                }
            }
            // The object is returned even if some of its columns failed.
            objs.add(obj);
        }
        if (keyErrorMap.size() > 0) {
            LOG.error(" GzReportDataSet2DynamicObjectHelper dataSet2DynamicObj :{}", keyErrorMap);
        }
        return objs;
    }
}
