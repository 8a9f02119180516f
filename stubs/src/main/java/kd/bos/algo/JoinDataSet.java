/* Stand-in for the platform: a join of two DataSets being built: on(..), select(..), finish(). */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final String kind;
    private final List<String> on = new ArrayList<>();
    private List<String> items = new ArrayList<>();

    JoinDataSet(DataSet left, DataSet right, String kind) {
        this.left = left;
        this.right = right;
        this.kind = kind;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(left.column("a", leftField) + " = " + right.column("b", rightField));
        return this;
    }

    /** Names are looked up in the left DataSet first, then in the right one. */
    public JoinDataSet select(String[] fields) {
        items = Arrays.asList(fields);
        return this;
    }

    public DataSet finish() {
        List<Object> params = new ArrayList<>();
        List<String> names = new ArrayList<>();
        String list = DataSet.select(items, name -> left.columns.contains(name) ? left.column("a", name) : right.column("b", name), params, names);
        params.addAll(left.params);
        params.addAll(right.params);
        return new DataSet("SELECT " + list + " FROM (" + left.sql + ") a " + kind + " (" + right.sql + ") b ON "
                + String.join(" AND ", on), params, names);
    }
}
