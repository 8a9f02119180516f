package kd.tmc.sar.common.helper;

import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/** PLACEHOLDER until the debt issue: throws. */
public class LargeFundUseMatchHelper {
    public static Map<Long, DynamicObject> getDebtMatchResult(String billType, DynamicObjectCollection bills) { throw new UnsupportedOperationException(); }
    public static String getBizBillSelectFields(String billType) { throw new UnsupportedOperationException(); }
}
