/*
 * Exports the VAT invoice report. It loads sar_vatinvoice rows for a start/end date range, formats
 * the range and report type as export parameters, and returns what RptExportCsvHelper.export
 * returns. getQueryQFilter supplies the invoice-date range.
 */
package kd.tmc.sar.business.reporthelper;

import java.util.Date;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.sar.common.enums.ReportTypeEnum;

/**
 * 增值税发票
 */
public class VatInvoiceHelper extends ReportBaseHelper implements IReportBaseHelper {


    @Override
    public String executeReportExport(Date dateParam, boolean isTask) {
        return null;
    }

    @Override
    public String executeReportExport(Date startDate, Date endDate, boolean isTask) {
        DynamicObjectCollection collection = queryDataCollection(startDate, endDate, "sar_vatinvoice", "sar_vatinvoice_EXPT_S", "QueryVatInvoiceDataSet");
        HashMap<String, String> params = new HashMap<>(2);
        // A null bound becomes an empty string and is not formatted, so the parameter map always
        // holds both date keys.
        params.put("startdate", startDate == null ? "" :  DateUtils.formatString(startDate, "yyyy-MM-dd"));
        params.put("enddate", endDate == null ? "" : DateUtils.formatString(endDate, "yyyy-MM-dd"));
        params.put("reporttype", ReportTypeEnum.VATINVOICE.getValue());
        return RptExportCsvHelper.export(collection, "sar_vatinvoice", "sar_vatinvoice_EXPT_S", params, isTask);
    }

    @Override
    public QFilter getQueryQFilter(Date startDate, Date endDate) {
        // The end date moves forward one day and is compared with "<", so invoices at any time on
        // the end day still match. An end date of day D gives invoicedate < D+1.
        Date endDateAdd = DateUtils.getNextDay(endDate, 1);
        return new QFilter("invoicedate", "<", endDateAdd).and("invoicedate", ">=", startDate);
    }
}
