package kd.sdk.sihc.soehrr.extpoint.impl;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;

/** Default handling of a fast-fill data source (an entity): detail rows come ordered by employee number, then id. */
public class DefDataSourceHandleService {
    public String[] getOrderByFieldsMap(String dataSource) {
        EntityType type = EntityMetadataCache.getDataEntityType(dataSource);
        return type.getProperty("employee") != null ? new String[]{"employee.number asc", "id asc"} : new String[]{"id asc"};
    }
}
