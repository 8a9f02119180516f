package kd.tmc.sar.business.service.debt;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.tmc.sar.business.opservice.debt.DebtDetailBillBean;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 债务单据服务：每种债务单据类型一个实现
 */
public interface IDebtBillService {

    /**
     * 主表单据类型的f7过滤事件
     * @param fundOrg 资金组织
     * @param reportEndDate 报表截止日期
     * @param orgSet 业务组织
     * @param statusTs 需排除的业务单据编号
     * @param amtByOrg 资金组织门槛金额信息
     * @param offInternalLoan 是否抵消内部借款
     * @param unitTextSet 抵消内部借款时需排除的债权人名称
     * @param qFilters 过滤条件，追加可选单据的过滤
     */
    void billF7Evt(DynamicObject fundOrg, Date reportEndDate, Set<Long> orgSet, Set<String> statusTs,
                   Map<Long, Pair<Long, BigDecimal>> amtByOrg, boolean offInternalLoan,
                   Set<String> unitTextSet, List<QFilter> qFilters);

    /**
     * 选择债务单据后返回赋值
     * @param billType 单据类型
     * @param resultData 选择的数据
     * @param model 上下文
     */
    void billCloseCallBack(String billType, DynamicObject resultData, IDataModel model);

    /**
     * 查询业务数据，转换为债务明细单据数据
     * @param reportOrgSet 资金组织
     * @param statusTs 需排除的业务单据编号
     * @param orgSet 业务组织
     * @param amtByOrg 资金组织门槛金额信息
     * @param offInternalLoan 是否抵消内部借款
     * @param unitTextSet 抵消内部借款时需排除的债权人名称
     * @param dateMap 日期：reportperiod_startdate、reportperiod_enddate、bizdate
     */
    List<DebtDetailBillBean> queryBizData(DynamicObject reportOrgSet, Set<String> statusTs, Set<Long> orgSet,
                                          Map<Long, Pair<Long, BigDecimal>> amtByOrg, boolean offInternalLoan,
                                          Set<String> unitTextSet, Map<String, Date> dateMap);

    /**
     * 债务单据转换为债务明细单据数据
     * @param reportOrgSet 资金组织
     * @param resultData 债务单据
     * @param debtType 债务类型
     * @param upCurrency 上报币种
     * @param dateMap 日期：reportperiod_startdate、reportperiod_enddate、bizdate
     */
    DebtDetailBillBean dynamicObjectToBean(DynamicObject reportOrgSet, DynamicObject resultData,
                                           DynamicObject debtType, Long upCurrency, Map<String, Date> dateMap);
}
