/*
 * Reads one per-organisation app parameter by querying sar_appparameter for the column named by
 * key.
 */
package kd.tmc.sar.common.helper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 报送应用参数：按组织读取参数表 sar_appparameter 中与参数标识同名的字段，未设置时为 false
 */
public class AppParameterHelper {

    public static Object getSARAppParameter(long orgId, String key) {
        DynamicObjectCollection params = QueryServiceHelper.query("sar_appparameter", key, new QFilter[]{new QFilter("org", "=", orgId)});
        // Only the first row is used; a missing row gives Boolean.FALSE, but a row that exists
        // returns the column's own value, which may be null.
        return params.isEmpty() ? Boolean.FALSE : params.get(0).get(key);
    }
}
