// Stand-in for the host platform's metadata cache: one type per entity number, schemaless unless a metadata file exists.
package kd.bos.entity;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulBasedataProp;

public final class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityNumber) {
        return TYPES.computeIfAbsent(entityNumber, EntityMetadataCache::build);
    }

    /**
     * A schemaless type, typed by metadata/&lt;entity&gt;.json where that file exists:
     * {"properties": [{"name", "type": ComboProp|BasedataProp|MulBasedataProp, "items": [{"value", "name"}],
     * "target": entity}]}.
     */
    private static MainEntityType build(String entityNumber) {
        MainEntityType type = new MainEntityType(entityNumber);
        try (InputStream in = EntityMetadataCache.class.getClassLoader()
                .getResourceAsStream("metadata/" + entityNumber + ".json")) {
            if (in == null) {
                return type;
            }
            String text = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
            JSONArray properties = JSON.parseObject(text).getJSONArray("properties");
            for (int i = 0; i < properties.size(); i++) {
                JSONObject property = properties.getJSONObject(i);
                String name = property.getString("name");
                String kind = property.getString("type");
                if ("ComboProp".equals(kind)) {
                    ComboProp combo = new ComboProp(name);
                    List<ValueMapItem> items = new ArrayList<>();
                    JSONArray itemArray = property.getJSONArray("items");
                    for (int j = 0; itemArray != null && j < itemArray.size(); j++) {
                        JSONObject item = itemArray.getJSONObject(j);
                        items.add(new ValueMapItem("", item.getString("value"), new LocaleString(item.getString("name"))));
                    }
                    combo.setComboItems(items);
                    type.addProperty(combo);
                } else if ("BasedataProp".equals(kind)) {
                    type.addProperty(new BasedataProp(name, property.getString("target")));
                } else if ("MulBasedataProp".equals(kind)) {
                    type.addProperty(new MulBasedataProp(name, property.getString("target")));
                }
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException("metadata of " + entityNumber, e);
        }
        return type;
    }
}
