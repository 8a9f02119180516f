package kd.tmc.sar.common.helper;

import java.math.BigDecimal;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;

/** PLACEHOLDER until the debt issue: throws. */
public class LargeFundQueryHelper {
    public static BigDecimal getRate(Long src, Long target, Long orgId) { throw new UnsupportedOperationException(); }
    public static DynamicObject getFundThresholdInfo(DynamicObject fundOrg) { throw new UnsupportedOperationException(); }
    public static List<String> getBankRoll() { throw new UnsupportedOperationException(); }
}
