// Stand-in for the host platform's metadata cache: one type per entity number, schemaless unless a metadata file exists.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;

public final class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityNumber) {
        return TYPES.computeIfAbsent(entityNumber, EntityMetadataCache::build);
    }

    /**
     * Reads metadata/<entity>.json where it exists: {"kind": "query" (a QueryEntityType), "fields":
     * [{"name", "type" (a class of kd.bos.entity.property), "displayName", "baseEntity", "items": {value: caption}}]}.
     * Without a file the type is schemaless.
     */
    private static MainEntityType build(String entityNumber) {
        JSONObject meta = read(entityNumber);
        if (meta == null) {
            return new MainEntityType(entityNumber);
        }
        MainEntityType type = "query".equals(meta.getString("kind")) ? new QueryEntityType(entityNumber)
                : new MainEntityType(entityNumber);
        JSONArray fields = meta.getJSONArray("fields");
        for (int i = 0; fields != null && i < fields.size(); i++) {
            JSONObject field = fields.getJSONObject(i);
            DynamicProperty property;
            try {
                property = (DynamicProperty) Class.forName("kd.bos.entity.property." + field.getString("type"))
                        .newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("unknown property type in metadata of " + entityNumber, e);
            }
            property.setName(field.getString("name"));
            property.setDisplayName(new LocaleString(field.getString("displayName")));
            if (property instanceof BasedataProp) {
                ((BasedataProp) property).setBaseEntityId(field.getString("baseEntity"));
            }
            JSONObject items = field.getJSONObject("items");
            if (property instanceof ComboProp && items != null) {
                for (String value : items.keySet()) {
                    ((ComboProp) property).getComboItems().put(value, items.getString(value));
                }
            }
            type.addProperty(property);
        }
        return type;
    }

    private static JSONObject read(String entityNumber) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader()
                .getResourceAsStream("metadata/" + entityNumber + ".json")) {
            if (in == null) {
                return null;
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            return JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
