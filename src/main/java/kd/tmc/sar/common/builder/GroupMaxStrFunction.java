/*
 * Keeps the greatest non-null text of a group using String.compareTo, which compares UTF-16 code
 * units, so "b" beats "abc" and "Z" sorts below "a".
 */
package kd.tmc.sar.common.builder;

import kd.bos.algo.CustomAggFunction;

/**
 * 分组取最大文本：组内非空文本按字典序取最大值，全为空时为空
 */
public class GroupMaxStrFunction extends CustomAggFunction<String> {

    @Override
    public String newAggValue() {
        return null;
    }

    @Override
    public String addValue(String aggValue, Object value) {
        if (value == null) {
            return aggValue;
        }
        String text = value.toString();
        return aggValue == null || text.compareTo(aggValue) > 0 ? text : aggValue;
    }

    @Override
    public String getResult(String aggValue) {
        return aggValue;
    }
}
