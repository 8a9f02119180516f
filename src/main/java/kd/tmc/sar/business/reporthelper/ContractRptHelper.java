/*
 * Builds the trade-contract report over a date range and exports it to CSV. Only the start/end
 * overload of executeReportExport produces a file. The filter selects approved contracts in the
 * normal lifecycle state whose term overlaps the range. setNewValue only rounds the contract total
 * and the cumulative paid amount to two decimals.
 */
package kd.tmc.sar.business.reporthelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.sar.common.enums.ReportTypeEnum;

/**
 * @Description 贸易合同
 */
public class ContractRptHelper extends ReportBaseHelper implements IReportBaseHelper{

    /**
     * This report needs a date range, so the single-date overload produces no export and returns
     * null.
     */
    @Override
    public String executeReportExport(Date dateParam, boolean isTask) {
        return null;
    }

    @Override
    public String executeReportExport(Date startDate, Date endDate, boolean isTask) {
        // The range query path uses this helper's getQueryQFilter(startDate, endDate) and
        // setNewValue to prepare rows before export.
        DynamicObjectCollection collection = super.queryDataCollection(startDate,endDate,"sar_contractbill", "sar_contractbill_EXPT_S", "QueryContractBillDataSet");

        HashMap<String, String> params = new HashMap<>(2);
        // Null dates become empty strings so the start and end keys are always present in the
        // export parameters.
        params.put("startdate", startDate == null ? "" : DateUtils.formatString(startDate, "yyyy-MM-dd"));
        //截止日期参数
        params.put("enddate", endDate == null ? "" : DateUtils.formatString(endDate, "yyyy-MM-dd"));
        params.put("reporttype", ReportTypeEnum.CONTRACT.getValue());

        return RptExportCsvHelper.export(collection, "sar_contractbill", "sar_contractbill_EXPT_S", params, isTask);
    }

    /**
     * A contract overlaps the range when it ends on or after the start date, and either its start
     * date or its business date is on or before the end date.
     */
    @Override
    public QFilter getQueryQFilter(Date startDate, Date endDate) {
        //贸易合同单据状态为已审核,合同生命周期为正常
        QFilter qFilter = new QFilter("billstatus", QCP.equals, "C").and(new QFilter("validstatus", QCP.equals, "B"));
        //合同结束日期不早于开始日期，且合同开始日期或业务日期不晚于截止日期
        QFilter dateFilter = new QFilter("biztimeend", QCP.large_equals, startDate)
                .and(new QFilter("biztimebegin", QCP.less_equals, endDate).or("biztime", QCP.less_equals, endDate));
        qFilter.and(dateFilter);
        return qFilter;
    }

    /**
     * Only rounds amounts; endDate and needSelectIds are not used, so every row is processed.
     */
    @Override
    public void setNewValue(List<DynamicObject> dataCollection, Date endDate, Set<Long> needSelectIds) {
        //遍历设置字段
        for (DynamicObject dynamicContract : dataCollection) {
            //合同总金额
            BigDecimal totalAllAmount = dynamicContract.getBigDecimal("totalallamount");
            if (totalAllAmount != null) {
                // HALF_UP to two places: 1234.565 becomes 1234.57. A null total stays null.
                dynamicContract.set("totalallamount", totalAllAmount.setScale(2, RoundingMode.HALF_UP));
            }
            //累计支付金额
            BigDecimal paidAllAmount =dynamicContract.getBigDecimal("paidallamount");
            if (paidAllAmount != null) {
                dynamicContract.set("paidallamount", paidAllAmount.setScale(2, RoundingMode.HALF_UP));
            }
        }
    }
}
