// Stand-in for the host platform: the entity type of an entity, from its schema.
package kd.hr.hbp.business.service.complexobj.util;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class MainEntityTypeUtil {
    public MainEntityType getMainEntityType(String entityName) {
        return EntityMetadataCache.getDataEntityType(entityName);
    }
}
