/* Stand-in host: business-object definitions from the run's JSON, turned into runtime types and design
   metadata; also the types of the forms. A field is {"key", "name", "type", "entity", "orgFunc",
   "viewScheme", "refProps"}; type is text (default), multilang, boolean, long, basedata, mulbasedata or org. */
package host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.exception.KDException;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.Field;

public final class Metadata {
    private static final Map<String, JSONObject> OBJECTS = new LinkedHashMap<>();

    private Metadata() {
    }

    public static void clear() {
        OBJECTS.clear();
    }

    public static void load(List<?> objects) {
        objects.forEach(object -> OBJECTS.put(((JSONObject) object).getString("number"), (JSONObject) object));
    }

    public static boolean has(String number) {
        return OBJECTS.containsKey(number);
    }

    public static MainEntityType type(String number) {
        JSONObject object = OBJECTS.get(number);
        if (object == null) {
            throw new KDException("no business object " + number);
        }
        BasedataEntityType type = new BasedataEntityType(number);
        fields(object).forEach(field -> type.getProperties().put(field.getString("key"), property(field)));
        entries(object).forEach(entry -> {
            EntryType entryType = new EntryType(entry.getString("key"));
            fields(entry).forEach(field -> entryType.getProperties().put(field.getString("key"), property(field)));
            type.getEntries().put(entryType.getName(), entryType);
        });
        return type;
    }

    /** The type of a form: "fields" maps a key to its type ("basedata:entity" names the entity), "entries"
        maps an entry key to its fields likewise. */
    public static MainEntityType formType(String formId, JSONObject fields, JSONObject entries) {
        MainEntityType type = new MainEntityType(formId);
        fields.forEach((key, kind) -> type.getProperties().put(key, formProperty(key, (String) kind)));
        entries.forEach((key, entryFields) -> {
            EntryType entryType = new EntryType(key);
            ((JSONObject) entryFields).forEach((field, kind) -> entryType.getProperties().put(field, formProperty(field, (String) kind)));
            type.getEntries().put(key, entryType);
        });
        return type;
    }

    private static DynamicProperty formProperty(String key, String kind) {
        String[] parts = kind.split(":");
        JSONObject field = new JSONObject();
        field.put("key", key);
        field.put("type", parts[0]);
        field.put("entity", parts.length > 1 ? parts[1] : null);
        return property(field);
    }

    private static DynamicProperty property(JSONObject field) {
        String key = field.getString("key");
        String name = field.getString("name");
        String entity = field.getString("entity");
        switch (field.getString("type") == null ? "text" : field.getString("type")) {
            case "basedata":
                return new BasedataProp(key, "basedata", name, entity);
            case "org":
                return new OrgProp(key, name, entity, field.getString("orgFunc"), field.getString("viewScheme"));
            case "mulbasedata":
                return new MulBasedataProp(key, name, entity);
            case "long":
                return new LongProp(key, name);
            default:
                return new DynamicProperty(key, field.getString("type") == null ? "text" : field.getString("type"), name);
        }
    }

    /** Design metadata: the head entity with its fields, then the entries; null for an unknown id. */
    public static EntityMetadata design(String number) {
        JSONObject object = OBJECTS.get(number);
        if (object == null) {
            return null;
        }
        EntityMetadata metadata = new EntityMetadata();
        MainEntity main = new MainEntity(number, object.getString("name"));
        addFields(main, object);
        metadata.getEntitys().add(main);
        entries(object).forEach(entry -> {
            EntryEntity entryEntity = new EntryEntity(entry.getString("key"), entry.getString("name"));
            entryEntity.setParentId(number);
            addFields(entryEntity, entry);
            metadata.getEntitys().add(entryEntity);
        });
        return metadata;
    }

    private static void addFields(Entity<?, ?> entity, JSONObject object) {
        for (JSONObject field : fields(object)) {
            String key = field.getString("key");
            String name = field.getString("name");
            String type = String.valueOf(field.getString("type"));
            Field<?> item = "basedata".equals(type) || "org".equals(type) ? new BasedataField(key, name, field.getString("entity"))
                : "mulbasedata".equals(type) ? new MulBasedataField(key, name, field.getString("entity"),
                    field.getJSONArray("refProps") == null ? new ArrayList<>() : field.getJSONArray("refProps").toJavaList(String.class))
                : new Field<>(key, name);
            item.setParentId(entity.getId());
            entity.getItems().add(item);
        }
    }

    private static List<JSONObject> fields(JSONObject object) {
        return object.getJSONArray("fields") == null ? new ArrayList<>() : object.getJSONArray("fields").toJavaList(JSONObject.class);
    }

    private static List<JSONObject> entries(JSONObject object) {
        return object.getJSONArray("entries") == null ? new ArrayList<>() : object.getJSONArray("entries").toJavaList(JSONObject.class);
    }
}
