/* Stand-in for the host platform: a filter on one property ("=", "!=", "in", "not in"), read from JSON as
   {"property", "cp", "value"} and evaluated on the rows of the data store. */
package kd.bos.orm.query;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private String property;
    private String cp;
    private Object value;

    public QFilter() {
    }

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getCp() {
        return cp;
    }

    public void setCp(String cp) {
        this.cp = cp;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * Any operator but "!=", "<>" or a "not" form is tested as equal text here, so ">" or "like"
     * match only equal values, unlike the platform, which compares by operator.
     */
    public boolean test(DynamicObject row) {
        String actual = text(row.get(property));
        Collection<?> values = value instanceof Collection ? (Collection<?>) value
            : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
        boolean found = values.stream().anyMatch(item -> text(item).equals(actual));
        return cp.trim().toLowerCase().startsWith("not") || "!=".equals(cp.trim()) || "<>".equals(cp.trim()) ? !found : found;
    }

    private static String text(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value instanceof Boolean ? ((Boolean) value ? "1" : "0") : String.valueOf(value);
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value;
    }
}
