// Stand-in for the sibling HR module: field lists of an entity, from its schema.
package kd.sihc.soebs.common.util;

import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;

public class EntityFieldUtils {
    /** All property names of the entity, comma-separated. */
    public static String getAllProperties(String entityName) {
        return EntityMetadataCache.getDataEntityType(entityName).getProperties().stream()
                .map(IDataEntityProperty::getName).collect(Collectors.joining(","));
    }
}
