/*
 * Stand-in for the platform: the type of a custom aggregate function given to GroupbyDataSet.agg. A subclass needs a
 * public no-arg constructor; the stand-in store makes one instance per group and feeds it the group's values.
 */
package kd.bos.algo;

import java.sql.Connection;
import java.sql.Types;

import org.h2.api.AggregateFunction;

public abstract class CustomAggFunction<T> implements AggregateFunction {

    private T aggValue;
    private boolean started;

    /** The value of an empty group. */
    public abstract T newAggValue();

    /** The group's value after one more input value (which may be null). */
    public abstract T addValue(T aggValue, Object value);

    /** The text the group's value gives. */
    public abstract String getResult(T aggValue);

    @Override
    public void init(Connection conn) {
        aggValue = newAggValue();
        started = true;
    }

    @Override
    public int getType(int[] inputTypes) {
        return Types.VARCHAR;
    }

    @Override
    public void add(Object value) {
        if (!started) {
            init(null);
        }
        aggValue = addValue(aggValue, value);
    }

    @Override
    public Object getResult() {
        if (!started) {
            init(null);
        }
        return getResult(aggValue);
    }
}
