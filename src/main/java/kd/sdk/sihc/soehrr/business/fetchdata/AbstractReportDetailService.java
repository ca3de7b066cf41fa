package kd.sdk.sihc.soehrr.business.fetchdata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.QueryEntityType;

/**
 * Extension point that fetches the detail data of a fill task: the ids of the main data, the rows that hold them,
 * and the business data that fills those rows.
 */
public abstract class AbstractReportDetailService implements Serializable {
    private static final long serialVersionUID = 1L;
    protected final MtDetailConfig mtDetailConfig;

    protected AbstractReportDetailService(MtDetailConfig mtDetailConfig) {
        this.mtDetailConfig = mtDetailConfig;
    }

    /** The property of a detail row that holds its main-data id. */
    public abstract String getMainDataProperty();

    public abstract List<Long> queryMainDataId();

    /** Creates one detail row, waiting for makeup, per main-data id. */
    public abstract void saveMainDataId(List<Long> mainDataIdList);

    /** The business data of the main-data ids, one row per id with an "id" column. */
    public abstract DataSet queryData(List<Long> mainDataIdList);

    /** Called on the filled rows before they are saved; the default changes nothing. */
    public void updateMainData(DynamicObject[] waitMakeupDataArr) {
    }

    public int getSaveDataBatchCount() {
        return 10000;
    }

    protected List<String> getQueryConfigFields() {
        return getQueryConfigFields(mtDetailConfig.getQueryEntityType());
    }

    /** "id" and, in name order, the mapped query fields that the query entity has. */
    protected List<String> getQueryConfigFields(QueryEntityType queryEntityType) {
        List<String> fields = new ArrayList<>();
        fields.add("id");
        for (String field : new TreeSet<>(mtDetailConfig.getFieldMapping().keySet())) {
            if (!"id".equals(field) && queryEntityType.getProperty(field.split("\\.")[0]) != null) {
                fields.add(field);
            }
        }
        return fields;
    }
}
