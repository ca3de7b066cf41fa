// Stand-in for the host platform: entity metadata, read from the schema files metadata/<entity>.json on the class path.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * A schema file: {"app": "...", "fields": {"name": "string", "org": "ref:bos_org", "roles": "multi:perm_role",
 * "entryentity": {"qty": "int"}}}. Scalar types: string, long, int, boolean, date, decimal, double, localestring.
 * "id" is a long unless the schema declares it. An entity without a file has only its id.
 * A query entity adds {"query": {"main": "<entity>", "join": {"<related entity>": "<its field referencing main>"}}}:
 * it has the main entity's fields and one reference per related entity, named by that entity.
 */
public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, Class<?>> SCALARS = Map.of("string", String.class, "long", Long.class,
            "int", Integer.class, "boolean", Boolean.class, "date", Date.class, "decimal", BigDecimal.class,
            "double", Double.class, "localestring", LocaleString.class);

    public static MainEntityType getDataEntityType(String entityName) {
        return TYPES.computeIfAbsent(entityName, EntityMetadataCache::load);
    }

    private static MainEntityType load(String entityName) {
        JSONObject schema = read(entityName);
        JSONObject query = schema.getJSONObject("query");
        MainEntityType type = query != null
                ? new QueryEntityType(entityName, schema.getString("app"), query.getString("main"),
                        query.getJSONObject("join").toJavaObject(new TypeReference<LinkedHashMap<String, String>>() { }))
                : new MainEntityType(entityName, schema.getString("app"));
        type.addProperty(new FieldProp("id", Long.class));
        if (query != null) {
            addFields(type, read(query.getString("main")).getJSONObject("fields"));
            query.getJSONObject("join").keySet().forEach(join -> type.addProperty(new BasedataProp(join, join)));
        }
        addFields(type, schema.getJSONObject("fields"));
        return type;
    }

    /** The raw schema of an entity, empty when it has no file. */
    public static JSONObject read(String entityName) {
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/" + entityName + ".json")) {
            if (in == null) {
                return new JSONObject();
            }
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the schema of " + entityName, e);
        }
    }

    private static void addFields(EntityType type, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            type.addProperty(property(field.getKey(), field.getValue()));
        }
    }

    private static IDataEntityProperty property(String name, Object spec) {
        if (spec instanceof JSONObject) {
            EntityType itemType = new EntityType(name);
            itemType.addProperty(new FieldProp("id", Long.class));
            addFields(itemType, (JSONObject) spec);
            return new EntryProp(name, itemType);
        }
        String text = String.valueOf(spec);
        if (text.startsWith("ref:")) {
            return new BasedataProp(name, text.substring(4));
        }
        if (text.startsWith("multi:")) {
            return new MulBasedataProp(name, text.substring(6));
        }
        Class<?> scalar = SCALARS.get(text);
        if (scalar == null) {
            throw new IllegalStateException("unknown type " + text + " of field " + name);
        }
        return new FieldProp(name, scalar);
    }
}
