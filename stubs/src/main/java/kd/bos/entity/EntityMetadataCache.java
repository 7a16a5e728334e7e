// Stand-in for the host platform: entity metadata, read from metadata/*.json on the class path.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;

public class EntityMetadataCache {

    /** The metadata files, one per app, each found wherever it is on the class path. */
    private static final String[] APPS = {"pcs", "lcs", "hsas", "hsbs", "hrpi", "haos", "hbpm", "hbjm", "bos", "bd"};

    private static final Map<String, MainEntityType> TYPES = load();

    public static MainEntityType getDataEntityType(String entityName) {
        return TYPES.computeIfAbsent(entityName, MainEntityType::new);
    }

    /**
     * In this stub, entity metadata comes only from the metadata JSON files of the apps listed in
     * APPS, found on the class path and read once when the class loads, unlike the platform, which
     * serves entity metadata from its own metadata store.
     */
    private static Map<String, MainEntityType> load() {
        Map<String, MainEntityType> types = new ConcurrentHashMap<>();
        ClassLoader loader = EntityMetadataCache.class.getClassLoader();
        for (String app : APPS) {
            try {
                Enumeration<URL> urls = loader.getResources("metadata/" + app + ".json");
                while (urls.hasMoreElements()) {
                    try (InputStream in = urls.nextElement().openStream()) {
                        JSONObject entities = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8),
                                Feature.OrderedField);
                        for (String name : entities.keySet()) {
                            MainEntityType type = new MainEntityType(name);
                            fill(type, entities.getJSONObject(name));
                            JSONArray unionOf = entities.getJSONObject(name).getJSONArray("unionOf");
                            if (unionOf != null) {
                                type.getUnionOf().addAll(unionOf.toJavaList(String.class));
                            }
                            types.put(name, type);
                        }
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("metadata/" + app + ".json", e);
            }
        }
        return types;
    }

    private static void fill(DynamicObjectType type, JSONObject json) {
        if (json.containsKey("name")) {
            type.setDisplayName(new LocaleString(json.getString("name")));
        }
        JSONObject fields = json.getJSONObject("fields");
        if (fields != null) {
            for (String field : fields.keySet()) {
                String word = fields.getString(field);
                type.getProperties().add(word.contains("_") ? new BasedataProp(field, word) : new FieldProp(field, word));
            }
        }
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (String entry : entries.keySet()) {
                DynamicObjectType entryType = new DynamicObjectType(entry);
                fill(entryType, entries.getJSONObject(entry));
                type.getEntries().put(entry, entryType);
                type.getProperties().add(new FieldProp(entry, "entry"));
            }
        }
        JSONObject operations = json.getJSONObject("operations");
        if (operations != null) {
            for (String opKey : operations.keySet()) {
                JSONArray plugins = operations.getJSONArray(opKey);
                List<String> names = new ArrayList<>();
                for (int i = 0; i < plugins.size(); i++) {
                    names.add(plugins.getString(i));
                }
                type.getOperations().put(opKey, names);
            }
        }
    }
}
