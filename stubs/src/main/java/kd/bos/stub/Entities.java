/* Stand-in for the platform: builds entity types from the form metadata and loads, saves and deletes whole objects. */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.orm.query.QFilter;

public final class Entities {

    private Entities() {
    }

    /** A new entity type of a form, with one property per field and one per entry. */
    public static MainEntityType type(String number) {
        Meta.Form form = Meta.form(number);
        MainEntityType type = new MainEntityType(number, form.appId);
        addFields(type, form.fields);
        for (Map.Entry<String, Map<String, Meta.Field>> entry : form.entries.entrySet()) {
            DynamicObjectType rowType = new DynamicObjectType(Store.table(number, entry.getKey()));
            addFields(rowType, entry.getValue());
            rowType.addProperty(new DynamicSimpleProperty("seq", Integer.class, 0));
            type.addProperty(new DynamicCollectionProperty(entry.getKey(), rowType));
        }
        return type;
    }

    private static void addFields(DynamicObjectType type, Map<String, Meta.Field> fields) {
        type.addProperty(new DynamicSimpleProperty("id", Long.class, 0L));
        for (Meta.Field field : fields.values()) {
            type.addProperty(property(field));
        }
    }

    private static IDataEntityProperty property(Meta.Field field) {
        switch (field.type) {
            case "decimal": return new DecimalProp(field.key);
            case "date": return new DateProp(field.key);
            case "datetime": return new DateTimeProp(field.key);
            case "text": return new DynamicSimpleProperty(field.key, String.class, "");
            case "integer": return new DynamicSimpleProperty(field.key, Integer.class, 0);
            case "long": return new DynamicSimpleProperty(field.key, Long.class, 0L);
            case "boolean": return new DynamicSimpleProperty(field.key, Boolean.class, Boolean.FALSE);
            default: return new DynamicComplexProperty(field.key, field.type);
        }
    }

    /** The rows of a query, each a DynamicObject with one property per select item. */
    public static DynamicObjectCollection query(String form, String selectFields, QFilter[] filters, String orderBy) {
        EntityQuery query = new EntityQuery(form);
        String sql = query.select(selectFields, filters, orderBy);
        DynamicObjectType type = new DynamicObjectType(form);
        query.names.forEach(name -> type.addProperty(new DynamicSimpleProperty(name, Object.class, null)));
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (Map<String, Object> row : Store.query(sql, query.params)) {
            DynamicObject object = rows.addNew();
            row.forEach(object::set);
        }
        return rows;
    }

    public static List<Object> ids(String form, QFilter[] filters) {
        return query(form, "id", filters, "id").stream().map(o -> o.get("id")).collect(Collectors.toList());
    }

    /** Whole objects: every field, references as objects (loaded when read), entries as collections. */
    public static List<DynamicObject> load(String form, Collection<?> ids) {
        List<DynamicObject> objects = new ArrayList<>();
        if (ids.isEmpty()) {
            return objects;
        }
        MainEntityType type = type(form);
        Map<Object, DynamicObject> byKey = new LinkedHashMap<>();
        for (Map<String, Object> row : select(form, null, "id", ids)) {
            DynamicObject object = new DynamicObject(type);
            row.forEach(object::set);
            byKey.put(row.get("id"), object);
            objects.add(object);
        }
        for (String entry : Meta.form(form).entries.keySet()) {
            for (Map<String, Object> row : select(form, entry, Store.PARENT, byKey.keySet())) {
                DynamicObjectCollection rows = byKey.get(row.remove(Store.PARENT)).getDynamicObjectCollection(entry);
                DynamicObject object = rows.addNew();
                row.forEach(object::set);
            }
        }
        return objects;
    }

    /** The rows of a form or entry table whose column holds one of the values. */
    private static List<Map<String, Object>> select(String form, String entry, String column, Collection<?> values) {
        return Store.query("SELECT * FROM " + Store.q(Store.table(form, entry)) + " WHERE " + Store.q(column) + " IN ("
                + values.stream().map(v -> "?").collect(Collectors.joining(", ")) + ") ORDER BY "
                + (entry == null ? "" : Store.q(Store.PARENT) + ", " + Store.q("seq") + ", ") + Store.q("id"), new ArrayList<>(values));
    }

    public static DynamicObject loadOne(String form, Object id) {
        List<DynamicObject> objects = load(form, List.of(id));
        return objects.isEmpty() ? null : objects.get(0);
    }

    public static DynamicObject newObject(String form) {
        return new DynamicObject(type(form));
    }

    /** Inserts or updates each object and replaces its entry rows; a new object (id 0) gets its id here. */
    public static void save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            String form = object.getDataEntityType().getName();
            long id = saveRow(form, null, object, 0L);
            for (String entry : Meta.form(form).entries.keySet()) {
                Store.update("DELETE FROM " + Store.q(Store.table(form, entry)) + " WHERE " + Store.q(Store.PARENT) + " = ?", List.of(id));
                int seq = 0;
                for (DynamicObject row : object.getDynamicObjectCollection(entry)) {
                    seq++;
                    if (row.getInt("seq") == 0) {
                        row.set("seq", seq);
                    }
                    saveRow(form, entry, row, id);
                }
            }
        }
    }

    private static long saveRow(String form, String entry, DynamicObject object, long parentId) {
        String table = Store.table(form, entry);
        long id = object.getLong("id");
        if (id == 0L) {
            id = Store.newId(table);
            object.set("id", id);
        }
        Map<String, Object> columns = new LinkedHashMap<>();
        columns.put("id", id);
        if (entry != null) {
            columns.put(Store.PARENT, parentId);
            columns.put("seq", object.getInt("seq"));
        }
        for (Meta.Field field : Meta.form(form).fieldsOf(entry).values()) {
            Object value = object.rawValue(field.key);
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof LocaleString) {
                value = value.toString();
            } else if (value != null && "text".equals(field.type) && !(value instanceof String)) {
                value = value instanceof Date ? value : String.valueOf(value);
            }
            columns.put(field.key, value == null ? Store.defaultValue(field.type) : value);
        }
        Store.update("MERGE INTO " + Store.q(table) + " (" + columns.keySet().stream().map(Store::q).collect(Collectors.joining(", "))
                + ") KEY (" + Store.q("id") + ") VALUES (" + columns.keySet().stream().map(k -> "?").collect(Collectors.joining(", ")) + ")",
                new ArrayList<>(columns.values()));
        return id;
    }

    /** Deletes the objects the filters keep, with their entry rows. */
    public static void delete(String form, QFilter[] filters) {
        List<Object> ids = ids(form, filters);
        if (ids.isEmpty()) {
            return;
        }
        String in = " IN (" + ids.stream().map(v -> "?").collect(Collectors.joining(", ")) + ")";
        for (String entry : Meta.form(form).entries.keySet()) {
            Store.update("DELETE FROM " + Store.q(Store.table(form, entry)) + " WHERE " + Store.q(Store.PARENT) + in, ids);
        }
        Store.update("DELETE FROM " + Store.q(form) + " WHERE " + Store.q("id") + in, ids);
    }
}
