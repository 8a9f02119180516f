/* Stand-in for the platform's query filter: one condition and the filters joined to it, turned into SQL by the stand-in store. */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * {@code and} and {@code or} change the receiver and return it. The conditions join from left to right:
 * {@code a.and(b).or(c)} is {@code (a and b) or c}.
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"AND", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"OR", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The stand-in store's hook: the whole condition, each single condition given by {@code leaf}. */
    public String toSql(Function<QFilter, String> leaf) {
        String sql = leaf.apply(this);
        for (Object[] nest : nests) {
            sql = "(" + sql + " " + nest[0] + " " + ((QFilter) nest[1]).toSql(leaf) + ")";
        }
        return sql;
    }

    @Override
    public String toString() {
        return toSql(f -> f.property + " " + f.cp + " " + (f.value instanceof Object[] ? java.util.Arrays.toString((Object[]) f.value) : f.value));
    }
}
