/*
 * Checks the two draft reports. Each test seeds one bill table, runs the report code and compares
 * the file name and every line. The expected rows show which seeded drafts are still outstanding
 * at the report date.
 */
package kd.tmc.sar.business.reporthelper;

import static kd.tmc.sar.ReportTask.day;
import static kd.tmc.sar.ReportTask.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.tmc.sar.ReportTask;
import kd.tmc.sar.ReportTask.Csv;

/** Reports K and L: the drafts outstanding at the report date, by their state. */
class DraftReportTest {

    @Test
    void receivableBillKeepsDraftsNotEndorsedCollectedOrDiscountedByTheDayAfter() {
        // Of the five receivable drafts only 1 and 2 are expected. Draft 2 finishes endorsement
        // two days after the date, so it is still outstanding. Draft 3 finishes discounting the
        // day after and counts as done, 4 is split, and 5 falls due at the date itself.
        ReportTask.reset("sar_reptpl_receivablebill.csv",
                "id,issuedate,duedate,srcdraftbilltype,srcdraftbillstatus,srcdraftbilltranstatus,srcbizfinishdate\n"
                + "1,{-30},{90},bank,registered,success,\n2,{-30},{90},business,endorsed,success,{2}\n"
                + "3,{-30},{90},bank,discounted,success,{1}\n4,{-30},{90},bank,splited,success,\n5,{-30},{0},bank,registered,success,\n");

        Csv csv = ReportTask.run("K");

        assertEquals("C1234567890_某某集团有限公司_ReceivableBill_01_" + day(0) + ".csv", csv.name());
        assertEquals(List.of("统一社会信用代码,企业名称,报表日期,出票日期,到期日期,票据类型,票据状态,交易状态,背书完成日期",
                row("{-30},{90},bank,registered,success,"), row("{-30},{90},business,endorsed,success,{2}")), csv.lines());
    }

    @Test
    void payableBillKeepsDraftsNotPaidOffByTheDate() {
        // Only bills 1 and 2 are expected. Bill 2 has settlement type 6 and is paid off only the
        // day after, so it stays. Bill 3 is paid off at the date, 4 is split and 5 is marked as a
        // refund.
        ReportTask.reset("sar_payablebill.csv", "id,issuedate,duedate,settlementtype,draftbillstatus,draftbilltranstatus,bizfinishdate,isrefund\n"
                + "1,{-30},{90},5,registered,success,,false\n2,{-30},{90},6,payoffed,success,{1},false\n"
                + "3,{-30},{90},5,payoffed,success,{0},false\n4,{-30},{90},5,splited,success,,false\n5,{-30},{90},5,registered,success,,true\n");

        Csv csv = ReportTask.run("L");

        assertEquals("C1234567890_某某集团有限公司_PayableBill_01_" + day(0) + ".csv", csv.name());
        assertEquals(List.of("统一社会信用代码,企业名称,报表日期,出票日期,到期日期,结算方式,票据状态,交易状态,兑付日期,是否退票",
                row("{-30},{90},5,registered,success,,false"), row("{-30},{90},6,payoffed,success,{1},false")), csv.lines());
    }
}
