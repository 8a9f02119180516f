/*
 * Builds the letter-of-credit report as of one cut-off date and exports it to CSV. The filter
 * keeps approved letters that had started by the date and had neither been revoked nor closed
 * before it. setNewValue loads the arrival records of the selected letters once and groups them by
 * letter. It then sets each letter's remaining amount to its amount minus the approved, paid
 * arrivals dated on or before the cut-off.
 */
package kd.tmc.sar.business.reporthelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.sar.common.enums.ReportTypeEnum;

/**
 * @Description 信用证取数方法，模板
 */
public class CreditLetterRptHelper extends ReportBaseHelper implements IReportBaseHelper {

    /**
     * 数据执行导出并返回下载地址
     *
     * @param dateParam 统计参数
     * @param isTask    是否定时任务
     * @return
     */
    @Override
    public String executeReportExport(Date dateParam, boolean isTask) {
        // Single-date entry point: rows are prepared by getQueryQFilter and setNewValue before
        // export.
        DynamicObjectCollection collection = super.queryDataCollection(dateParam, "sar_reptpl_creditletter", "sar_reptpl_creditletter_EXPT_S", "QueryCreditLetterBillDataSet");

        HashMap<String, String> params = new HashMap<>(2);
        //截至日期参数
        params.put("enddate", dateParam == null ? "" : DateUtils.formatString(dateParam, "yyyy-MM-dd"));
        params.put("reporttype", ReportTypeEnum.CREDITLETTER.getValue());

        return RptExportCsvHelper.export(collection, "sar_reptpl_creditletter", "sar_reptpl_creditletter_EXPT_S", params, isTask);
    }

    /**
     * Letters of credit are reported at a single date, so the range overload returns null.
     */
    @Override
    public String executeReportExport(Date startDate, Date endDate, boolean isTask) {
        return null;
    }

    /**
     * All conditions are ANDed: a letter qualifies when its start date is on or before the date
     * and both its revoke and close dates are on or after it or empty.
     */
    @Override
    public QFilter getQueryQFilter(Date dateParam) {
        //信用证单据状态为已审核
        return new QFilter("billstatus", QCP.equals, "C").and(new QFilter("startdate",QCP.less_equals,dateParam))
                .and(new QFilter("repealdate",QCP.large_equals,dateParam).or(new QFilter("repealdate",QCP.equals,null)))
                .and(new QFilter("closecarddate",QCP.large_equals,dateParam).or(new QFilter("closecarddate",QCP.equals,null)));
    }


    @Override
    public void setNewValue(List<DynamicObject> dataCollection, Date endDate, Set<Long> needSelectIds) {

        // Maps a letter id to its arrival records, built from one query over all selected ids
        // instead of one query per letter.
        Map<Long,List<DynamicObject>> dyMap = new HashMap<>(16);
        // Only arrivals of letters in needSelectIds are loaded, so other letters never reach the
        // subtraction branch.
        DynamicObjectCollection entries = QueryServiceHelper.query("lc_arrival",
                "lettercredit.id,billstatus,arrivalstatus,arrivaldate,arrivalamount",new QFilter[]{new QFilter("lettercredit.id", QCP.in,needSelectIds)});
        dyMap.putAll(entries.stream().collect(Collectors.groupingBy(dy1->dy1.getLong("lettercredit.id"))));

        //遍历设置字段
        for (DynamicObject dynamicObject : dataCollection) {
            //设置信用证余额
            if (needSelectIds.contains(dynamicObject.getLong("id"))){
                // The balance starts as the full amount and is replaced below when the letter has
                // arrival records; in that case the amount is not rounded.
                dynamicObject.set("remainingamount" ,dynamicObject.getBigDecimal("amount"));
            }
            // Letters with arrival records always get a rounded remaining amount, even if every
            // record is filtered out and the total stays zero.
            if (dyMap.containsKey(dynamicObject.getLong("id"))){
                List<DynamicObject> entryList = dyMap.get(dynamicObject.getLong("id"));
                BigDecimal balance = BigDecimal.ZERO;

                for (DynamicObject dy : entryList) {
                    // Counts only approved arrivals with status arrival_pay, dated on or before
                    // endDate and with an amount. For example, a letter of 1000 with qualifying
                    // arrivals of 300 and 200, plus one dated after the cut-off, ends at 500.00.
                    if (!"C".equals(dy.getString("billstatus")) || !"arrival_pay".equals(dy.getString("arrivalstatus"))
                            || (endDate.before(dy.getDate("arrivaldate"))) || dy.getBigDecimal("arrivalamount") == null) {
                        continue;
                    }

                    balance = balance.add(dy.getBigDecimal("arrivalamount"));
                }
                //信用证金额 - 累计到单付款金额
                dynamicObject.set("remainingamount", dynamicObject.getBigDecimal("amount").subtract(balance).setScale(2, RoundingMode.HALF_UP));
            }
        }
    }

}
