/*
 * Exports the payable-bill report for one scan date as a CSV file and builds the filter that
 * decides which bills belong in it. executeReportExport queries sar_payablebill through the
 * inherited queryDataCollection with the export template and algorithm key. It then passes the
 * rows, the same entity and template numbers, and an enddate/reporttype map to
 * RptExportCsvHelper.export, and returns the link it gets back.
 */
package kd.tmc.sar.business.reporthelper;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.sar.common.enums.ReportTypeEnum;

public class PayableBillRptHelper extends ReportBaseHelper implements IReportBaseHelper {

    @Override
    public String executeReportExport(Date dateParam, boolean isTask) {

        // 查询数据
        // 业务表单
        String entityNumber="sar_payablebill";
        // 模板
        String templateNumber ="sar_payablebill_EXPT_S";
        // getDataSet
        String algoKey = "QueryPayableBillBillDataSet";
        DynamicObjectCollection collection = super.queryDataCollection(dateParam,entityNumber,templateNumber,algoKey);

        // 参数
        HashMap<String, String> params = new HashMap<>(2);
        // The date is written as yyyy-MM-dd because RptExportCsvHelper.export parses enddate back
        // with that same pattern.
        params.put("enddate",dateParam==null? "":DateUtils.formatString(dateParam,"yyyy-MM-dd"));
        params.put("reporttype", ReportTypeEnum.PAYABLEBILL.getValue());

        // 导出
        return RptExportCsvHelper.export(collection,entityNumber,templateNumber,params,isTask);
    }

    @Override
    public String executeReportExport(Date startDate, Date endDate, boolean isTask) {
        // The start/end overload returns null, so no file is produced for a date range.
        return null;
    }

    @Override
    public QFilter getQueryQFilter(Date dateParam) {
        // Every comparison below uses the value DateUtils.getDataFormat returns here, not the
        // caller's original Date.
        dateParam = DateUtils.getDataFormat(dateParam, false);

        //兑付日期大于传入日期和兑付状态是已兑付
        QFilter q1 = new QFilter("draftbillstatus", "=", "payoffed").
                and(new QFilter("bizfinishdate", ">", dateParam));
        //兑付状态不等于是已兑付
        QFilter q2 = new QFilter("draftbillstatus", "!=", "payoffed");

        // A bill is kept when it was issued on or before D and is due after D, its transfer
        // succeeded, it is not split or refunded, and its settlementtype is 5 or 6. It must also
        // be either not paid off or paid off after D. For example, a bill due D+30 and paid off at
        // D+5 passes through q1, while one paid off at D is dropped.
        return new QFilter("issuedate", "<=", dateParam).and(
                "duedate", ">", dateParam).and(
                "draftbilltranstatus", "=", "success").and(
                "draftbillstatus", "!=", "splited").and(
                "isrefund", "=", false).and(
                "settlementtype", "in", Arrays.asList(new String[]{"5","6"})).and(
                q1.or(q2)
                );
    }
}
