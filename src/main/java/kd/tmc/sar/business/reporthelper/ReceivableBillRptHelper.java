/*
 * Exports the receivable-bill report for a scan date as CSV and builds the filter that selects
 * bills for it. executeReportExport queries sar_reptpl_receivablebill with its template and
 * algorithm key through queryDataCollection. It then passes the rows and an enddate/reporttype map
 * to RptExportCsvHelper.export and returns the resulting link. The filter tests fields prefixed
 * src, such as srcdraftbillstatus and srcbizfinishdate, not the plain draft fields used by the
 * payable helper.
 */
package kd.tmc.sar.business.reporthelper;

import java.util.Date;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.sar.common.enums.DraftBillStatusEnum;
import kd.tmc.sar.common.enums.DraftBillTypeEnum;
import kd.tmc.sar.common.enums.ReportTypeEnum;

public class ReceivableBillRptHelper extends ReportBaseHelper implements IReportBaseHelper {

    @Override
    public String executeReportExport(Date dateParam, boolean isTask) {
        // 业务表单
        String entityNumber="sar_reptpl_receivablebill";
        // 模板
        String templateNumber ="sar_reptpl_receivablebill_EXPT_S";
        // getDataSet
        String algoKey = "QueryReceivableBillBillDataSet";
        DynamicObjectCollection collection = super.queryDataCollection(dateParam,entityNumber,templateNumber,algoKey);

        // 参数
        HashMap<String, String> params = new HashMap<>(2);
        // yyyy-MM-dd matches the pattern RptExportCsvHelper.export uses to parse enddate back into
        // a Date.
        params.put("enddate", dateParam==null? "":DateUtils.formatString(dateParam,"yyyy-MM-dd"));
        params.put("reporttype", ReportTypeEnum.RECEIVABLEBILL.getValue());

        // 导出
        return RptExportCsvHelper.export(collection,entityNumber,templateNumber,params,isTask);
    }

    @Override
    public String executeReportExport(Date startDate, Date endDate, boolean isTask) {
        // The start/end overload returns null, so no file is produced for a date range.
        return null;
    }

    /**
     *  构造查询条件
     * @param dateParam  扫描日期
     * @return
     */
    @Override
    public QFilter getQueryQFilter(Date dateParam) {
        //加一天
        Date dateNew = DateUtils.getNextDay(dateParam,1);
        //结束背书日期大于传入日期和背书状态是终止背书、质押、贴现
        QFilter q1 = new QFilter("srcdraftbillstatus", "in", new String[]{DraftBillStatusEnum.ENDORSE.getValue(), DraftBillStatusEnum.COLLECTED.getValue(), DraftBillStatusEnum.DISCOUNTED.getValue()}).
                and(new QFilter("srcbizfinishdate", ">", dateNew));
        //背书状态不等于是终止背书、质押、贴现
        QFilter q2 = new QFilter("srcdraftbillstatus", "not in", new String[]{DraftBillStatusEnum.ENDORSE.getValue(),DraftBillStatusEnum.COLLECTED.getValue(),DraftBillStatusEnum.DISCOUNTED.getValue()});
        // dateNew, from DateUtils.getNextDay(dateParam, 1), is used only in q1's srcbizfinishdate
        // test, while issue and due dates compare against dateParam itself. A bill passes when
        // issued on or before D and due after D, its transfer succeeded, it is not split, and it
        // is a bank or business draft. It must also be outside the endorse, collected and
        // discounted states, or inside one of them with srcbizfinishdate after dateNew. For
        // example, an endorsed bill finishing one day after dateNew is kept, while one finishing
        // exactly at dateNew is dropped by the strict >.
        return new QFilter("issuedate", "<=", dateParam).and(
                "duedate", ">", dateParam).and(
                "srcdraftbilltranstatus", "=", "success").and(
                "srcdraftbillstatus", "!=", DraftBillStatusEnum.SPLITED.getValue()).and(
                q1.or(q2)
                ).and(
                "srcdraftbilltype", "in", new String[]{DraftBillTypeEnum.BANK.getValue(),
                        DraftBillTypeEnum.BUSINESS.getValue()});
    }
}
