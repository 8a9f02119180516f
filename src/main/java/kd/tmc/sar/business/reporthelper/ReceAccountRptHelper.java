/*
 * Exports the receivable-account report for a scan date as CSV, reading sar_reptpl_recepayaccount
 * through the inherited merge query rather than the plain one. executeReportExport builds the
 * enddate/reporttype map and hands rows, entity, template and map to RptExportCsvHelper.export.
 * Both filter building and merged retrieval are delegated to ReportBaseHelper.
 */
package kd.tmc.sar.business.reporthelper;

import java.util.Date;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.sar.common.enums.ReportTypeEnum;

/**
 * 应收应付
 */
public class ReceAccountRptHelper extends ReportBaseHelper  implements IReportBaseHelper{

    @Override
    public String executeReportExport(Date dateParam, boolean isTask) {

        // 查询数据
        // 业务表单
        String entityNumber="sar_reptpl_recepayaccount";
        // 模板
        String templateNumber ="sar_reptpl_receaccount_EXPT_S";
        // getDataSet
        String algoKey = "QueryReceAccountBillDataSet";
        // This helper calls queryMergeDataCollection, where the bill helpers call
        // queryDataCollection.
        DynamicObjectCollection collection = super.queryMergeDataCollection(dateParam,entityNumber,templateNumber,algoKey);

        // 参数
        HashMap<String, String> params = new HashMap<>(2);
        // enddate uses yyyy-MM-dd so that RptExportCsvHelper.export can parse it back with the
        // same pattern.
        params.put("enddate", dateParam==null? "":DateUtils.formatString(dateParam,"yyyy-MM-dd"));
        params.put("reporttype", ReportTypeEnum.ACCOUNTRECEIVABLE.getValue());

        // 导出
        return RptExportCsvHelper.export(collection,entityNumber,templateNumber,params,isTask);
    }

    @Override
    public String executeReportExport(Date startDate, Date endDate, boolean isTask) {
        // The start/end overload returns null, so no file is produced for a date range.
        return null;
    }

    /**
     * 构造查询条件
     *
     * @param dateParam 扫描日期
     * @return QFilter
     */
    @Override
    public QFilter getQueryQFilter(Date dateParam) {
        // Delegates to the base receivable/payable filter, passing "1" as its second argument.
        return getRecePayAccountQueryQFilter(dateParam,"1");
    }

	/**
     * 分页聚合数据
     *
     * @param entityName  实体的编码
     * @param qFilter     需要查询的条件
     * @return            list
     */
    @Override
    public DynamicObjectCollection getMergeDataCollection( String algoKey,String entityName, QFilter qFilter,Date dateParam) {
        // Passes the arguments unchanged to getMergedDataCollection in the order algoKey, entity,
        // filter, date, and adds no post-processing of the rows.
        return super.getMergedDataCollection(algoKey, entityName, qFilter,dateParam);
    }
}
