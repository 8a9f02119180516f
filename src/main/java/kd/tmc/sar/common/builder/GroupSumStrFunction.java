/*
 * Joins a group's distinct non-empty texts with commas in first-seen order; the LinkedHashSet
 * gives both the dedup and the order, so the values a, b, a, null, "" give "a,b".
 */
package kd.tmc.sar.common.builder;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.algo.CustomAggFunction;

/**
 * 分组拼接文本：组内非空文本去重后按出现顺序以逗号拼接，全为空时为空
 */
public class GroupSumStrFunction extends CustomAggFunction<Set<String>> {

    private static final String SEPARATOR = ",";

    @Override
    public Set<String> newAggValue() {
        return new LinkedHashSet<>();
    }

    @Override
    public Set<String> addValue(Set<String> aggValue, Object value) {
        if (value != null && !value.toString().isEmpty()) {
            aggValue.add(value.toString());
        }
        return aggValue;
    }

    @Override
    public String getResult(Set<String> aggValue) {
        return aggValue.isEmpty() ? null : String.join(SEPARATOR, aggValue);
    }
}
