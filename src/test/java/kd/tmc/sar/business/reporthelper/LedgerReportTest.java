/*
 * Checks five ledger reports by seeding their tables, running each report code and comparing the
 * name and lines. Each expected row shows which seeded records are in force at the report date. It
 * also shows the recomputed column (market value, letter balance or guarantee balance) that the
 * report works out.
 */
package kd.tmc.sar.business.reporthelper;

import static kd.tmc.sar.ReportTask.day;
import static kd.tmc.sar.ReportTask.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.tmc.sar.ReportTask;
import kd.tmc.sar.ReportTask.Csv;

/** Reports D, G, H, I, J: the rows in force at the report date, with the values their helpers recompute. */
class LedgerReportTest {

    @Test
    void cusSuppListsEveryRowAsItHasNoFilter() {
        // Two rows that hold only ids give two lines with nothing after the header's three leading
        // columns.
        ReportTask.reset("sar_cussuppbill.csv", "id\n1\n2\n");

        Csv csv = ReportTask.run("D");

        assertEquals("C1234567890_某某集团有限公司_CusSupp_01_" + day(0) + ".csv", csv.name());
        assertEquals(List.of("统一社会信用代码,企业名称,报表日期", row(""), row("")), csv.lines());
    }

    @Test
    void finaInvestTakesTheLatestValuationOnOrBeforeTheDate() {
        // Subscription 1 has valuations 30 and 2 days before the date and 2 days after, so 102.50
        // is taken. Bill 2 was cleared three days before and drops out. Bill 3, cleared at the
        // date, stays with 0.00, as subscription 3 has no valuations.
        ReportTask.reset("sar_finvestbusinessrp.csv", "id,isomorphism,isrecalculate,billstatus,purchasedate,finservicestatus,cleardate\n"
                        + "1,true,true,C,{-100},subscribe_ing,\n2,true,true,C,{-100},subscribe_end,{-3}\n3,true,true,C,{-100},subscribe_end,{0}\n",
                "cim_finsubscribe.csv", "id\n1\n3\n",
                "cim_finsubscribe.valuationentry.csv", "id,parentid,e_valuationdate,e_valuation\n1,1,{-30},101\n2,1,{-2},102.5\n3,1,{2},103\n");

        Csv csv = ReportTask.run("G");

        assertEquals("C1234567890_某某集团有限公司_FinaInvestBusiness_01_" + day(0) + ".csv", csv.name());
        assertEquals(List.of("统一社会信用代码,企业名称,报表日期,单据状态,申购日期,业务状态,赎回日期,市值",
                row("C,{-100},subscribe_ing,,102.50"), row("C,{-100},subscribe_end,{0},0.00")), csv.lines());
    }

    @Test
    void guaranteeListsAuditedLettersInForce() {
        // Only letter 1 is in force: 2 expired the day before, 3 starts the day after, and 4 is
        // not in status C.
        ReportTask.reset("sar_reptpl_guarantee.csv", "id,billstatus,startdate,expiredate\n"
                + "1,C,{-100},{0}\n2,C,{-100},{-1}\n3,C,{1},{100}\n4,A,{-100},{100}\n");

        Csv csv = ReportTask.run("H");

        assertEquals("C1234567890_某某集团有限公司_guarantee_01_" + day(0) + ".csv", csv.name());
        assertEquals(List.of("统一社会信用代码,企业名称,报表日期,单据状态,开始日期,到期日期", row("C,{-100},{0}")), csv.lines());
    }

    @Test
    void creditLetterTakesTheAmountLessPaidArrivalsUpToTheDate() {
        // Letter 1 gives 1000 - 300 = 700, because neither the arrival two days after the date nor
        // the one in status A is taken off. Letter 2 was revoked the day before. Letter 3 has no
        // arrivals, so its balance is its full 800.
        ReportTask.reset("sar_reptpl_creditletter.csv", "id,isomorphism,isrecalculate,billstatus,startdate,repealdate,closecarddate,amount\n"
                        + "1,true,true,C,{-60},{60},{60},1000\n2,true,true,C,{-60},{-1},{60},500\n3,true,true,C,{-60},{60},{60},800\n",
                "lc_arrival.csv", "id,lettercredit,billstatus,arrivalstatus,arrivaldate,arrivalamount\n"
                        + "1,1,C,arrival_pay,{-10},300\n2,1,C,arrival_pay,{2},200\n3,1,A,arrival_pay,{-10},50\n");

        Csv csv = ReportTask.run("I");

        assertEquals("C1234567890_某某集团有限公司_CreditLetter_01_" + day(0) + ".csv", csv.name());
        assertEquals(List.of("统一社会信用代码,企业名称,报表日期,单据状态,开证日期,撤证日期,闭卡日期,信用证金额,信用证余额",
                row("C,{-60},{60},{60},1000.00,700.00"), row("C,{-60},{60},{60},800.00,800.00")), csv.lines());
    }

    @Test
    void creditLetterKeepsLettersNeverRevokedOrClosed() {
        // An empty revoke or close date keeps the letter, while letter 2, closed the day before,
        // drops out.
        ReportTask.reset("sar_reptpl_creditletter.csv", "id,isomorphism,isrecalculate,billstatus,startdate,repealdate,closecarddate,amount\n"
                + "1,true,true,C,{-60},,,500\n2,true,true,C,{-60},,{-1},400\n3,true,true,C,{-60},{60},,300\n");

        Csv csv = ReportTask.run("I");

        assertEquals(List.of("统一社会信用代码,企业名称,报表日期,单据状态,开证日期,撤证日期,闭卡日期,信用证金额,信用证余额",
                row("C,{-60},,,500.00,500.00"), row("C,{-60},{60},,300.00,300.00")), csv.lines());
    }

    @Test
    void guaranteeContractTakesTheAmountLessTheDebtsInForce() {
        // Contract 1 gives 10000 - 3000 = 7000. Only the loan debt in force at the date is taken
        // off, not the credit-limit use nor the loan starting five days later. Contract 2 ended
        // the day before.
        ReportTask.reset("sar_reptpl_security.csv", "id,isomorphism,isrecalculate,billstatus,begindate,enddate,amount\n"
                        + "1,true,true,C,{-100},{100},10000\n2,true,true,C,{-100},{-1},5000\n",
                "gm_guaranteeuse.csv", "id,gcontract,gsrcbilltype,billstatus,gdebtbalance,gdebtstartdate,gdebtenddate\n"
                        + "1,1,cfm_loanbill,C,3000,{-50},{50}\n2,1,cfm_creditlimit,C,1000,{-50},\n3,1,cfm_loanbill,C,500,{5},\n");

        Csv csv = ReportTask.run("J");

        assertEquals("C1234567890_某某集团有限公司_guaranteeContract_01_" + day(0) + ".csv", csv.name());
        assertEquals(List.of("统一社会信用代码,企业名称,报表日期,单据状态,开始日期,结束日期,担保金额,担保余额",
                row("C,{-100},{100},10000.00,7000.00")), csv.lines());
    }
}
