/*
 * Splits each bank account bill whose crncycode holds several comma-separated currency ids into
 * one bill per currency. The original bill keeps one currency, and clones carry the others. It
 * then deletes other bills with the same account numbers that are not in this batch, and saves
 * only the clones.
 */
package kd.tmc.sar.business.opservice.fund;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

import org.apache.commons.lang3.StringUtils;

/**
 * 银行账户单保存：多币别拆分处理
 */
public class SarBankAccountBillSaveService extends AbstractTmcBizOppService {

    private final static String SPLIT_PROP_QUERY = ",";

    /**
     * One clone helper is shared by every split copy made in process.
     */
    private final CloneUtils cloneUtils = new CloneUtils(false, true);

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        List<DynamicObject> splitDys = new ArrayList<>(dynamicObjects.length);
        List<Long> ids = new ArrayList<>(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            String crncyCodeStr = dynamicObject.getString("crncycode");
            // Cleared first, so if none of the listed ids load as currencies the bill keeps an
            // empty code.
            dynamicObject.set("crncycode", "");

            long id = dynamicObject.getLong("id");
            // Each bill records its own id as sourcebillid before cloning, so clones made from it
            // carry that value too.
            dynamicObject.set("sourcebillid", id);
            ids.add(id);

            if (StringUtils.isNotEmpty(crncyCodeStr)) {
                // For example, "7,9,7" becomes [7, 9]. A non-numeric part makes parseLong throw.
                List<Long> crncyCodeIds = Arrays.stream(crncyCodeStr.split(SPLIT_PROP_QUERY)).map(Long::parseLong).distinct().collect(Collectors.toList());
                QFilter qFilter = new QFilter("id", "in", crncyCodeIds);
                // Reads the stored bill's currency, which decides which currency stays on the
                // original.
                DynamicObject dynamicOriginal = BusinessDataServiceHelper.loadSingleFromCache(id, "sar_bankaccountbill", "currency");
                Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache("bd_currency", "id,number", new QFilter[]{qFilter});
                // Maps currency id to currency number; on duplicate ids the later value wins.
                Map<Long, String> crncyCodeMap = objectDynamicObjectMap.values().stream().collect(Collectors.toMap(data -> data.getLong("id"), data -> data.getString("number"), (o1, o2) -> o2));
                int index = 0;
                for (Map.Entry<Long, String> entry : crncyCodeMap.entrySet()) {
                    Long currencyId = entry.getKey();
                    String currencyCode = entry.getValue();
                    // 币别编码只保留前3位
                    if (StringUtils.isNotEmpty(currencyCode) && currencyCode.length() > 3) {
                        currencyCode = currencyCode.substring(0, 3);
                    }
                    // For an existing bill, the listed currency equal to the stored one stays on
                    // the original and every other currency gets a clone. If none matches, the
                    // original keeps its stored currency with an empty code.
                    if (dynamicOriginal != null) {
                        if (currencyId.equals(dynamicOriginal.getLong("currency.id"))) {
                            dynamicObject.set("crncycode", currencyCode);
                            dynamicObject.set("currency", objectDynamicObjectMap.get(currencyId));
                        } else {
                            DynamicObject dynamicClone = (DynamicObject) cloneUtils.clone(dynamicObject);
                            dynamicClone.set("crncycode", currencyCode);
                            dynamicClone.set("currency", objectDynamicObjectMap.get(currencyId));
                            splitDys.add(dynamicClone);
                        }
                    } else {
                        // With no stored bill the first map entry stays on the original. The map
                        // comes from Collectors.toMap, so which currency comes first is not
                        // guaranteed.
                        index++;
                        if (index == 1) {
                            dynamicObject.set("crncycode", currencyCode);
                            dynamicObject.set("currency", objectDynamicObjectMap.get(currencyId));
                        } else {
                            DynamicObject dynamicClone = (DynamicObject) cloneUtils.clone(dynamicObject);
                            dynamicClone.set("crncycode", currencyCode);
                            dynamicClone.set("currency", objectDynamicObjectMap.get(currencyId));
                            splitDys.add(dynamicClone);
                        }
                    }
                }
            }
        }

        // 删除同账号下不在本次保存范围内的单据
        List<String> accountNoList = Arrays.stream(dynamicObjects).map(data -> data.getString("accountno")).collect(Collectors.toList());
        QFilter accountFilter = new QFilter("accountno", "in", accountNoList);
        QFilter idFilter = new QFilter("id", "not in", ids);
        DeleteServiceHelper.delete("sar_bankaccountbill", new QFilter[]{accountFilter, idFilter});
        // Only the clones are saved here; the changes to the original bills stay on the passed-in
        // objects.
        SaveServiceHelper.save(splitDys.toArray(new DynamicObject[0]));
    }
}
