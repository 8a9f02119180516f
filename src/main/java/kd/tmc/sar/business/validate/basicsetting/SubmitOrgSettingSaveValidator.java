/*
 * Rejects saving a submitting-organization setting when its organization lacks a unified social
 * credit code or a firm name; a setting with no organization is not checked here.
 */
package kd.tmc.sar.business.validate.basicsetting;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * @description: 报送组织设置保存校验器
 */
public class SubmitOrgSettingSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        // Dotted paths load these organization fields, so submitOrg.getString can read them below.
        selector.add("org.uniformsocialcreditcode");
        selector.add("org.ffirmname");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : extendedDataEntities) {
            DynamicObject submitOrg = dataEntity.getDataEntity().getDynamicObject("org");
            // A missing organization raises no error from this validator.
            if (submitOrg == null) {
                continue;
            }
            String creditCode = submitOrg.getString("uniformsocialcreditcode");
            String ffirmname = submitOrg.getString("ffirmname");
            // Either value empty gives one combined error, telling the user to maintain it on the
            // business unit's base data.
            if (StringUtils.isEmpty(creditCode) || StringUtils.isEmpty(ffirmname)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("“统一社会信用代码”和“组织名称”不允许为空，请在业务单元基础资料中维护。",
                        "SAR-W-150386", "tmc-sar-opplugin", new Object[0]));
            }
        }
    }
}
