// Stand-in for the host platform's metadata store: builds a typed entity type from src/main/resources/metadata/<entity>.json when that file exists.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;

/**
 * File format: {"properties": [{"name": "x", "type": "ComboProp", "items": {"1": "caption"}},
 * {"name": "y", "type": "BasedataProp", "baseEntity": "other_entity"}, ...]}. Types: ComboProp,
 * BasedataProp, MulBasedataProp, TextProp, DecimalProp, DateTimeProp, BooleanProp, and FieldProp,
 * CreaterProp, CreateDateProp, ModifierProp, ModifyDateProp with an optional "default" value;
 * {"type": "query"} makes a query entity.
 */
final class EntityMetadataFiles {

    private EntityMetadataFiles() {
    }

    static MainEntityType load(String entityNumber) {
        JSONObject metadata = read(entityNumber);
        if (metadata == null) {
            return new MainEntityType(entityNumber);
        }
        MainEntityType type = "query".equals(metadata.getString("type")) ? new QueryEntityType(entityNumber)
                : new MainEntityType(entityNumber);
        JSONArray properties = metadata.getJSONArray("properties");
        for (int i = 0; properties != null && i < properties.size(); i++) {
            JSONObject property = properties.getJSONObject(i);
            type.addProperty(property(property));
        }
        return type;
    }

    private static DynamicProperty property(JSONObject json) {
        String name = json.getString("name");
        String kind = json.getString("type");
        if ("ComboProp".equals(kind)) {
            Map<String, String> items = new LinkedHashMap<>();
            JSONObject itemJson = json.getJSONObject("items");
            if (itemJson != null) {
                for (String key : itemJson.keySet()) {
                    items.put(key, itemJson.getString(key));
                }
            }
            return new ComboProp(name, items);
        } else if ("BasedataProp".equals(kind)) {
            return new BasedataProp(name, json.getString("baseEntity"));
        } else if ("MulBasedataProp".equals(kind)) {
            return new MulBasedataProp(name, json.getString("baseEntity"));
        } else if ("DecimalProp".equals(kind)) {
            return new DecimalProp(name);
        } else if ("DateTimeProp".equals(kind)) {
            return new DateTimeProp(name);
        } else if ("BooleanProp".equals(kind)) {
            return new BooleanProp(name);
        } else if ("TextProp".equals(kind)) {
            return new TextProp(name);
        }
        FieldProp field = fieldProp(name, kind);
        if (field != null) {
            field.setDefValue(json.get("default"));
            return field;
        }
        return new DynamicProperty(name, Object.class);
    }

    private static FieldProp fieldProp(String name, String kind) {
        if ("CreateDateProp".equals(kind)) {
            return new CreateDateProp(name);
        } else if ("ModifyDateProp".equals(kind)) {
            return new ModifyDateProp(name);
        } else if ("CreaterProp".equals(kind)) {
            return new CreaterProp(name);
        } else if ("ModifierProp".equals(kind)) {
            return new ModifierProp(name);
        } else if ("FieldProp".equals(kind)) {
            return new FieldProp(name);
        }
        return null;
    }

    private static JSONObject read(String entityNumber) {
        try (InputStream in = EntityMetadataFiles.class.getResourceAsStream("/metadata/" + entityNumber + ".json")) {
            if (in == null) {
                return null;
            }
            java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
            byte[] bytes = new byte[8192];
            int read;
            while ((read = in.read(bytes)) > 0) {
                buffer.write(bytes, 0, read);
            }
            return JSON.parseObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read metadata of " + entityNumber, e);
        }
    }
}
