/* Stand-in for the platform: a DataSet, a query over the stand-in store that each step wraps in a new SQL query. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.stub.Sql;
import kd.bos.stub.Store;

/**
 * Immutable: {@code copy()} and every step return a new DataSet and leave this one readable. Iterating runs the
 * query; {@code hasNext()}/{@code next()} read this DataSet's own cursor.
 */
public class DataSet implements Iterable<Row>, AutoCloseable {

    final String sql;
    final List<Object> params;
    final List<String> columns;
    private Iterator<Row> cursor;

    public DataSet(String sql, List<Object> params, List<String> columns) {
        this.sql = sql;
        this.params = params;
        this.columns = columns;
    }

    public DataSet copy() {
        return new DataSet(sql, params, columns);
    }

    public int count(String field, boolean distinct) {
        Object count = Store.query("SELECT COUNT(" + (distinct ? "DISTINCT " : "") + column("t", field) + ") FROM (" + sql + ") t", params)
                .get(0).values().iterator().next();
        return ((Number) count).intValue();
    }

    public DataSet limit(int start, int limit) {
        List<Object> all = new ArrayList<>(params);
        all.add(limit);
        all.add(start);
        return new DataSet("SELECT * FROM (" + sql + ") t LIMIT ? OFFSET ?", all, columns);
    }

    public JoinDataSet join(DataSet other) {
        return new JoinDataSet(this, other, "JOIN");
    }

    public JoinDataSet leftJoin(DataSet other) {
        return new JoinDataSet(this, other, "LEFT JOIN");
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, Arrays.asList(fields));
    }

    /** Items are names of this DataSet's fields or expressions of them, each with an optional "as" alias. */
    public DataSet select(String[] items) {
        List<Object> all = new ArrayList<>();
        List<String> names = new ArrayList<>();
        String list = select(Arrays.asList(items), name -> column("t", name), all, names);
        all.addAll(params);
        return new DataSet("SELECT " + list + " FROM (" + sql + ") t", all, names);
    }

    static String select(List<String> items, java.util.function.Function<String, String> ident, List<Object> params, List<String> names) {
        return items.stream().map(text -> {
            String[] item = Sql.item(text.trim());
            names.add(item[1]);
            return Sql.expr(item[0], ident, params) + " AS " + Store.q(item[1]);
        }).collect(Collectors.joining(", "));
    }

    String column(String alias, String field) {
        if (!columns.contains(field)) {
            throw new IllegalArgumentException("field " + field + " is not in the DataSet " + columns);
        }
        return alias + "." + Store.q(field);
    }

    @Override
    public Iterator<Row> iterator() {
        return Store.query(sql, params).stream().map(Row::new).collect(Collectors.toList()).iterator();
    }

    public boolean hasNext() {
        if (cursor == null) {
            cursor = iterator();
        }
        return cursor.hasNext();
    }

    public Row next() {
        hasNext();
        return cursor.next();
    }

    @Override
    public void close() {
        cursor = null;
    }
}
