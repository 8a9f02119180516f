/*
 * Checks data match rules before they are enabled. The batch is grouped by matchtype, and
 * duplicates inside the batch are flagged first. Then every rule is checked against rules already
 * enabled in sar_datamatchrule. Only one enabled rule is allowed per non-contract match type.
 * Contract rules may repeat, but only one is allowed per account table (accounttable). One entity
 * can collect errors from both passes.
 */
package kd.tmc.sar.business.validate.basicsetting;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.sar.common.enums.MatchTypeEnum;

/**
 * @description: 数据匹配规则启用校验器
 */
public class DataMatchRuleEnableValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Adds the fields the checks below read, so they are loaded on the entities.
        List<String> selector = super.getSelector();
        selector.add("name");
        selector.add("matchtype");
        selector.add("accounttable");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // Grouping by matchtype lets duplicates within the same batch be caught even though none
        // of them is enabled yet.
        Map<String, List<ExtendedDataEntity>> repeat = Arrays.stream(extendedDataEntities).collect(Collectors.groupingBy(p -> {
            return p.getDataEntity().getString("matchtype");
        }));

        for (Map.Entry<String, List<ExtendedDataEntity>> entry : repeat.entrySet()) {
            // Every non-contract rule of the same type but the last is flagged, so only the last
            // can be enabled; continue skips the contract branch, which cannot apply here anyway.
            if (!entry.getKey().equals(MatchTypeEnum.CONTRACT.getValue()) && entry.getValue().size() > 1) {
                for (ExtendedDataEntity dataEntity : entry.getValue().subList(0, entry.getValue().size() - 1)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("相同“匹配类型”，只允许设置一次，请检查。",
                            "SAR-W-377862",
                            "tmc-sar-opplugin", new Object[0]));
                }
                continue;
            }
            //相同类型合约是否存在重复科目
            if (entry.getKey().equals(MatchTypeEnum.CONTRACT.getValue())) {
                // Contract rules are grouped by the account table's primary key; each one must
                // have accounttable set.
                Map<String, List<ExtendedDataEntity>> map = entry.getValue().stream().collect(Collectors.groupingBy(p -> {
                    return p.getDataEntity().getDynamicObject("accounttable").getPkValue().toString();
                }));
                for (Map.Entry<String, List<ExtendedDataEntity>> entry1 : map.entrySet()) {
                    if (entry1.getValue().size() > 1) {
                        // As above, every rule of a duplicate account-table group but the last is
                        // flagged.
                        for (ExtendedDataEntity dataEntity : entry1.getValue().subList(0, entry1.getValue().size() - 1)) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("相同“科目表”，只允许设置一次，请检查。",
                                    "SAR-E-384534",
                                    "tmc-sar-opplugin", new Object[0]));
                        }
                    }
                }
            }
        }
        // 存在性判断
        for (Map.Entry<String, List<ExtendedDataEntity>> entry : repeat.entrySet()) {
            if (entry.getKey().equals(MatchTypeEnum.CONTRACT.getValue())) {
                for (ExtendedDataEntity dataEntity : entry.getValue()) {
                    // Any enabled contract rule with the same account table counts, with no
                    // exclusion of the entity's own id.
                    QFilter qFilter = new QFilter("matchtype", "=", "contract").and(new QFilter("accounttable", "=", dataEntity.getDataEntity().getDynamicObject("accounttable").getPkValue())).and(new QFilter("enable", "=", true));
                    boolean isexist = QueryServiceHelper.exists("sar_datamatchrule", new QFilter[]{qFilter});
                    if (isexist) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("相同“科目表”，只允许设置一次，请检查。",
                                "SAR-E-384534",
                                "tmc-sar-opplugin", new Object[0]));
                    }
                }
            } else {
                for (ExtendedDataEntity dataEntity : entry.getValue()) {
                    // Rules without a name get no database check for their match type.
                    if (dataEntity.getDataEntity().getLocaleString("name") == null) {
                        continue;
                    }
                    QFilter q2 = new QFilter("matchtype", "=", dataEntity.getDataEntity().getString("matchtype")).and(new QFilter("enable", "=", true));
                    // The entity's own record is excluded, so it does not count as its own
                    // duplicate.
                    if (dataEntity.getDataEntity().getPkValue() != null) {
                        QFilter q3 = new QFilter("id", "!=", dataEntity.getDataEntity().getPkValue());
                        q2.and(q3);
                    }
                    boolean isexist = QueryServiceHelper.exists("sar_datamatchrule", new QFilter[]{q2});
                    if (isexist) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("相同“匹配类型”，只允许设置一次，请检查。",
                                "SAR-W-377862",
                                "tmc-sar-opplugin", new Object[0]));
                    }
                }
            }
        }
    }
}
