/*
 * Loads the enabled submitting-organization setting and returns the organization's credit code,
 * legal name, central-bank serial number and organization id. Every value is returned as a string
 * in a map.
 */
package kd.tmc.sar.business.entityhelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.enums.BaseEnableEnum;

/**
 * 报送机构信息获取
 */
public class SubmitOrgSettingEntity {

    public Map<String, String> getOrgInfo() {

        Map<String, String> orgInfo = new HashMap<>();
        // The select list from getSettingSelectProperties must contain every property read below.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("sar_submitorgsetting", getSettingSelectProperties(), new QFilter[]{
                new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue())
        });
        // Only the first enabled setting is used, and with none the map is empty.
        if (dynamicObjects.length > 0) {
            DynamicObject dynamicObject = dynamicObjects[0];
            // 统一社会信用代码
            orgInfo.put("uniformsocialcreditcode", dynamicObject.getString("org.uniformsocialcreditcode"));
            // 公司法定名称
            orgInfo.put("ffirmname", dynamicObject.getString("org.ffirmname"));
            // 中央银行发放的金融机构编码
            orgInfo.put("centralserialnumber", dynamicObject.getString("centralserialnumber"));
            // 组织id
            orgInfo.put("org", String.valueOf(dynamicObject.getLong("org.id")));
        }
        return orgInfo;
    }

    /**
     * Joins the property paths with commas, giving
     * "org.uniformsocialcreditcode,org.ffirmname,centralserialnumber,org.id".
     */
    private String getSettingSelectProperties() {
        List<String> selectProps = new ArrayList<>();
        selectProps.add("org.uniformsocialcreditcode");
        selectProps.add("org.ffirmname");
        selectProps.add("centralserialnumber");
        selectProps.add("org.id");
        return selectProps.stream().collect(Collectors.joining(","));
    }
}
