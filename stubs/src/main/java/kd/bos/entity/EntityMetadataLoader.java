// Stand-in for the host platform's metadata reader: builds a typed entity type from metadata/<entity>.json when such a file exists.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * File form: {"name": .., "displayName": .., "type": "query" (a query entity, optional), "properties": [{"name": ..,
 * "type": "TextProp", "displayName": .., "mustInput": true|false, "default": .., "baseEntityId": .. (base data),
 * "items": [{"value": .., "name": ..}] or {"value": "name"} (combo), "properties": [..] (entry)}]}.
 * "type" is a class name of kd.bos.entity.property; a typed entity (and entry) gets a LongProp "id" unless listed.
 */
final class EntityMetadataLoader {

    private EntityMetadataLoader() {
    }

    static MainEntityType load(String entityNumber) {
        JSONObject json = read("metadata/" + entityNumber + ".json");
        MainEntityType type = json != null && "query".equals(json.getString("type"))
                ? new QueryEntityType(entityNumber) : new MainEntityType(entityNumber);
        if (json != null) {
            type.setDisplayName(new LocaleString(json.getString("displayName")));
            addProperties(type, json.getJSONArray("properties"));
        }
        return type;
    }

    private static JSONObject read(String resource) {
        try (InputStream in = EntityMetadataLoader.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                return null;
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + resource, e);
        }
    }

    private static void addProperties(DynamicObjectType type, JSONArray properties) {
        for (int i = 0; properties != null && i < properties.size(); i++) {
            JSONObject json = properties.getJSONObject(i);
            DynamicProperty property = newProperty(json.getString("type"));
            property.setName(json.getString("name"));
            if (json.containsKey("displayName")) {
                property.setDisplayName(new LocaleString(json.getString("displayName")));
            }
            if (property instanceof FieldProp) {
                ((FieldProp) property).setMustInput(json.getBooleanValue("mustInput"));
                ((FieldProp) property).setDefValue(json.get("default"));
            }
            if (property instanceof BasedataProp) {
                ((BasedataProp) property).setBaseEntityId(json.getString("baseEntityId"));
            } else if (property instanceof MulBasedataProp) {
                ((MulBasedataProp) property).setBaseEntityId(json.getString("baseEntityId"));
            } else if (property instanceof ComboProp && json.get("items") instanceof JSONObject) {
                json.getJSONObject("items").forEach((value, name) -> ((ComboProp) property).getComboItems()
                        .add(new ValueMapItem(value, new LocaleString(String.valueOf(name)))));
            } else if (property instanceof ComboProp) {
                JSONArray items = json.getJSONArray("items");
                for (int j = 0; items != null && j < items.size(); j++) {
                    JSONObject item = items.getJSONObject(j);
                    ((ComboProp) property).getComboItems()
                            .add(new ValueMapItem(item.getString("value"), new LocaleString(item.getString("name"))));
                }
            } else if (property instanceof EntryProp) {
                EntityType rowType = new EntityType(property.getName());
                addProperties(rowType, json.getJSONArray("properties"));
                ((EntryProp) property).setDynamicCollectionItemPropertyType(rowType);
            }
            type.addProperty(property);
        }
        if (type.getProperty("id") == null) {
            LongProp id = new LongProp();
            id.setName("id");
            type.addProperty(id);
        }
    }

    private static DynamicProperty newProperty(String typeName) {
        try {
            return (DynamicProperty) Class.forName("kd.bos.entity.property." + typeName).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("unknown property type " + typeName, e);
        }
    }
}
