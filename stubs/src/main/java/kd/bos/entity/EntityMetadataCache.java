// Stand-in for the host platform's metadata cache: one type per entity number, schemaless unless a metadata file exists.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;

public final class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityNumber) {
        return TYPES.computeIfAbsent(entityNumber, EntityMetadataCache::create);
    }

    /**
     * A schemaless type, or the type described by metadata/&lt;entity&gt;.json:
     * {"type": "query" (a query entity), "fields": {"name": {"type": "FieldProp|CreateDateProp|ModifyDateProp|
     * CreaterProp|ModifierProp", "default": value}}}.
     */
    private static MainEntityType create(String entityNumber) {
        JSONObject metadata = read(entityNumber);
        if (metadata == null) {
            return new MainEntityType(entityNumber);
        }
        MainEntityType type = "query".equals(metadata.getString("type")) ? new QueryEntityType(entityNumber)
            : new MainEntityType(entityNumber);
        JSONObject fields = metadata.getJSONObject("fields");
        if (fields != null) {
            for (String name : fields.keySet()) {
                JSONObject field = fields.getJSONObject(name);
                type.addProperty(property(name, field.getString("type"), field.get("default")));
            }
        }
        return type;
    }

    private static DynamicProperty property(String name, String propType, Object defValue) {
        FieldProp property;
        if ("CreateDateProp".equals(propType)) {
            property = new CreateDateProp(name);
        } else if ("ModifyDateProp".equals(propType)) {
            property = new ModifyDateProp(name);
        } else if ("CreaterProp".equals(propType)) {
            property = new CreaterProp(name);
        } else if ("ModifierProp".equals(propType)) {
            property = new ModifierProp(name);
        } else {
            property = new FieldProp(name);
        }
        property.setDefValue(defValue);
        return property;
    }

    private static JSONObject read(String entityNumber) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader()
            .getResourceAsStream("metadata/" + entityNumber + ".json")) {
            if (in == null) {
                return null;
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int n = in.read(chunk); n > 0; n = in.read(chunk)) {
                out.write(chunk, 0, n);
            }
            return JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read metadata of " + entityNumber, e);
        }
    }
}
