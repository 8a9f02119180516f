/*
 * Validates data match rules on save, one entity at a time. Each rule is first checked for
 * repeated accounting subjects in its own rows. Then it is checked against other enabled rules in
 * sar_datamatchrule: per account table for contract rules, per match type otherwise. Finally, when
 * a name is set, the name must be unique across all rules. The filter built in validate excludes
 * the entity's own record and is shared by both branch checks.
 */
package kd.tmc.sar.business.validate.basicsetting;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.sar.common.enums.MatchTypeEnum;

/**
 * @description: 数据匹配规则保存校验器
 */
public class DataMatchRuleSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Adds name and matchtype so they are loaded for the checks below.
        List<String> selector = super.getSelector();
        selector.add("name");
        selector.add("matchtype");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : extendedDataEntities) {
            validateRepeat(dataEntity);
            // q0 limits every branch query to enabled records other than this one; it is passed in
            // rather than rebuilt in each branch.
            QFilter q0 = new QFilter("enable", "=", true);
            if (dataEntity.getDataEntity().getPkValue() != null) {
                q0.and(new QFilter("id", "!=", dataEntity.getDataEntity().getPkValue()));
            }
            String matchType = dataEntity.getDataEntity().getString("matchtype");
            if (matchType.equals(MatchTypeEnum.CONTRACT.getValue())) {
                validateContract(dataEntity, q0);
            } else {
                validateMatchType(dataEntity, q0);
            }
            // Name uniqueness is checked only when a name object exists; the other checks have
            // already run by this point.
            if (dataEntity.getDataEntity().getLocaleString("name") == null) {
                continue;
            }
            validateRepeatName(dataEntity);
        }
    }

    /**
     * 会计科目重复校验
     *
     * @param dataEntity
     */
    public void validateRepeat(ExtendedDataEntity dataEntity) {
        DynamicObjectCollection accountViewCollection = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity2");
        // Rows without a subject are left out of both counts, so rows [A, A] give 2 vs 1 and raise
        // the error, while rows [A, empty] give 1 vs 1.
        List<String> pkIdList = accountViewCollection.stream().filter(p -> {
            return p.get("accountview") != null;
        }).map(p -> {
            return p.getDynamicObject("accountview").getPkValue().toString();
        }).distinct().collect(Collectors.toList());
        if (accountViewCollection.stream().filter(p -> p.get("accountview") != null).count() != pkIdList.size()) {
            addErrorMessage(dataEntity, ResManager.loadKDString("相同“会计科目”，只允许设置一次，请检查。",
                    "SAR-E-647270",
                    "tmc-sar-opplugin", new Object[0]));
        }
    }

    /**
     * 合约类型校验
     *
     * @param dataEntity
     * @param q0
     */
    public void validateContract(ExtendedDataEntity dataEntity, QFilter q0) {
        // Contract rules conflict only with enabled contract rules on the same account table,
        // which is required to be set.
        QFilter q1 = new QFilter("matchtype", "=", "contract").and(new QFilter("accounttable", "=", dataEntity.getDataEntity().getDynamicObject("accounttable").getPkValue())).and(q0);
        // The primary key must parse as a long; a key of 0 adds no id exclusion beyond what q0
        // already holds.
        if (dataEntity.getDataEntity().getPkValue() != null && Long.parseLong(dataEntity.getDataEntity().getPkValue().toString()) != 0L) {
            QFilter q2 = new QFilter("id", "!=", dataEntity.getDataEntity().getPkValue());
            q1.and(q2);
        }
        boolean isexist = QueryServiceHelper.exists("sar_datamatchrule", new QFilter[]{q1});
        if (isexist) {
            addErrorMessage(dataEntity, ResManager.loadKDString("相同“科目表”，只允许设置一次，请检查。",
                    "SAR-E-384534",
                    "tmc-sar-opplugin", new Object[0]));
        }
    }


    /**
     * 匹配类型校验
     *
     * @param dataEntity
     * @param q0
     */

    public void validateMatchType(ExtendedDataEntity dataEntity, QFilter q0) {
        // The != "contract" clause keeps this check from ever matching contract rules, which
        // validateContract handles instead.
        QFilter q2 = new QFilter("matchtype", "=", dataEntity.getDataEntity().getString("matchtype")).and(new QFilter("matchtype", "!=", "contract")).and(q0);
        boolean isexist = QueryServiceHelper.exists("sar_datamatchrule", new QFilter[]{q2});
        if (isexist) {
            addErrorMessage(dataEntity, ResManager.loadKDString("相同“匹配类型”，只允许设置一次，请检查。",
                    "SAR-W-377862",
                    "tmc-sar-opplugin", new Object[0]));
        }
    }

    /**
     * 重复名称校验
     *
     * @param dataEntity
     */
    public void validateRepeatName(ExtendedDataEntity dataEntity) {
        // Compared using the locale value for the current language only.
        String nameLocaleValue = dataEntity.getDataEntity().getLocaleString("name").getLocaleValue();
        // There is no enable filter here, so disabled rules with the same name also count as
        // duplicates.
        QFilter q1 = new QFilter("name", "=", nameLocaleValue);
        if (dataEntity.getDataEntity().getPkValue() != null && Long.parseLong(dataEntity.getDataEntity().getPkValue().toString()) != 0L) {
            QFilter q3 = new QFilter("id", "!=", dataEntity.getDataEntity().getPkValue());
            q1.and(q3);
        }
        boolean isexist = QueryServiceHelper.exists("sar_datamatchrule", new QFilter[]{q1});
        if (isexist) {
            addErrorMessage(dataEntity, ResManager.loadKDString("“名称”不能重复，请检查。",
                    "SAR-W-137512",
                    "tmc-sar-opplugin", new Object[0]));


        }
    }
}
