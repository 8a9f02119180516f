/*
 * Gives every bill of one type the debt type configured for that type in sar_debttype, keyed by
 * bill id.
 */
package kd.tmc.sar.common.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 资金占用匹配：债务类型设置 sar_debttype 为每种债务单据类型指定一个债务类型
 */
public class LargeFundUseMatchHelper {

    /**
     * 单据 id -> 该单据类型设置的债务类型（取 id 最小的一条）；未设置时为空 map
     */
    public static Map<Long, DynamicObject> getDebtMatchResult(String billType, DynamicObjectCollection bills) {
        Map<Long, DynamicObject> result = new HashMap<>(bills.size());
        // Sorting by id makes get(0) the setting with the smallest id when several match.
        DynamicObjectCollection debtTypes = QueryServiceHelper.query(LargeFundUseMatchHelper.class.getName(), "sar_debttype",
                "id, billtype", new QFilter[]{new QFilter("billtype", "=", billType)}, "id");
        if (debtTypes.isEmpty()) {
            return result;
        }
        for (DynamicObject bill : bills) {
            // Every bill maps to the same DynamicObject, so changing it through one entry changes
            // it for all.
            result.put(bill.getLong("id"), debtTypes.get(0));
        }
        return result;
    }

    /**
     * 匹配要读的单据字段：只按单据类型匹配，读单据 id
     */
    public static String getBizBillSelectFields(String billType) {
        // billType is ignored; the select list is always id, the only bill field
        // getDebtMatchResult reads.
        return "id";
    }
}
