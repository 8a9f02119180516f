/* Stand-in for the platform: a grouping of a DataSet being built: sum/max/min/agg(..), finish(). */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.stub.Store;

/** Each aggregated field keeps its name (or takes the alias given to agg); the group fields keep theirs. */
public class GroupbyDataSet {

    private final DataSet source;
    private final List<String> keys;
    private final List<String> items = new ArrayList<>();
    private final List<String> names = new ArrayList<>();

    GroupbyDataSet(DataSet source, List<String> keys) {
        this.source = source;
        this.keys = keys;
        keys.forEach(key -> add(source.column("t", key), key));
    }

    private GroupbyDataSet add(String expression, String name) {
        items.add(expression + " AS " + Store.q(name));
        names.add(name);
        return this;
    }

    public GroupbyDataSet sum(String field) {
        return add("SUM(" + source.column("t", field) + ")", field);
    }

    public GroupbyDataSet max(String field) {
        return add("MAX(" + source.column("t", field) + ")", field);
    }

    public GroupbyDataSet min(String field) {
        return add("MIN(" + source.column("t", field) + ")", field);
    }

    /** A custom aggregate: the function's class is registered with the store as an aggregate of that name. */
    public GroupbyDataSet agg(CustomAggFunction<?> function, String field, String alias) {
        String name = function.getClass().getName().replace('.', '_');
        Store.execute("CREATE AGGREGATE IF NOT EXISTS " + Store.q(name) + " FOR " + Store.q(function.getClass().getName()));
        return add(Store.q(name) + "(" + source.column("t", field) + ")", alias);
    }

    public DataSet finish() {
        return new DataSet("SELECT " + String.join(", ", items) + " FROM (" + source.sql + ") t GROUP BY "
                + keys.stream().map(key -> source.column("t", key)).collect(Collectors.joining(", ")), source.params, names);
    }
}
