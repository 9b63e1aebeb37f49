// Stand-in of the host platform's API: a property bag whose names match case-insensitively.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Any name is accepted and becomes a property here. The platform's DynamicObject accepts only the
 * properties its type defines and throws on any other name.
 */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** A missing id reads as 0, like any other missing number. */
    public Object getPkValue() {
        Object id = get("id");
        return id == null ? 0L : id;
    }

    public void set(String name, Object value) {
        values.put(name.toLowerCase(), value);
    }

    /** A dotted name follows references; a link entry ("..._lk") with no rows reads as empty rows. */
    public Object get(String name) {
        String key = name.toLowerCase();
        if (values.containsKey(key)) {
            return values.get(key);
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            Object ref = get(key.substring(0, dot));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).get(key.substring(dot + 1)) : null;
        }
        // A name that is not stored, not dotted and not a link entry gives null here. The platform
        // throws for a property its type does not define.
        return key.endsWith("_lk") ? getDynamicObjectCollection(key) : null;
    }

    public Iterable<String> propertyNames() {
        return values.keySet();
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || value.toString().isEmpty()) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public Date getDate(String name) {
        Object value = get(name);
        return value instanceof Number ? new Date(((Number) value).longValue()) : (Date) value;
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = values.get(name.toLowerCase());
        if (value == null) {
            value = new DynamicObjectCollection(new DynamicObjectType(name.toLowerCase()));
            set(name, value);
        }
        return (DynamicObjectCollection) value;
    }

    /** Copies the object, its entry rows and references; with clearIds the copy and its rows have no ids. */
    public DynamicObject copy(boolean clearIds) {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectCollection copied = new DynamicObjectCollection(rows.getDynamicObjectType());
                for (DynamicObject row : rows) {
                    copied.add(row.copy(clearIds));
                }
                value = copied;
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).copy(false);
            }
            copy.values.put(entry.getKey(), value);
        }
        if (clearIds) {
            copy.values.remove("id");
        }
        return copy;
    }

    static long toLong(Object value) {
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().isEmpty() ? 0L : Long.parseLong(value.toString());
    }

    /** The entity name and the property names, each closed by a comma, e.g. "bd_material,id,name,". */
    @Override
    public String toString() {
        return type.getName() + "," + String.join(",", values.keySet()) + ",";
    }
}
