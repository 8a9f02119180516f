/*
 * Reads the enabled parameter-setting record and returns its accountbooktype and isinnerunit
 * values as strings in a map.
 */
package kd.tmc.sar.business.entityhelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 参数设置
 */
public class ParamSettingEntity {

    public Map<String, String> getParamInfo() {
        Map<String, String> paramInfo = new HashMap<>();
        DynamicObjectCollection collection = QueryServiceHelper.query("sar_paramsetting", "accountbooktype,isinnerunit",
                new QFilter[]{
                new QFilter("enable", "=", true)
        });
        // When several enabled rows exist only the first returned is used. When none exist the map
        // comes back empty, so callers must handle missing keys.
        if (collection != null && collection.size() > 0) {
            DynamicObject param = collection.get(0);
            paramInfo.put("accountbooktype", param.getString("accountbooktype"));
            paramInfo.put("isinnerunit", param.getString("isinnerunit"));
        }
        return paramInfo;
    }
}
