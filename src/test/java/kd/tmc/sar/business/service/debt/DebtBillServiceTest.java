/*
 * Checks the debt-bill services that pick debts above a threshold. load seeds the shared
 * organisation, currency, rate and debt-type tables plus the bills of one case. onlyBill3 runs
 * billF7Evt and queryBizData against them, while the callback tests fill a form model through
 * billCloseCallBack.
 */
package kd.tmc.sar.business.service.debt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.stub.MapDataModel;
import kd.bos.stub.Store;
import kd.tmc.sar.TestData;
import kd.tmc.sar.business.opservice.debt.DebtDetailBillBean;

/**
 * Period 2024-01-01..2024-06-30, threshold 100 (万) in currency 1; the bills are in currency 2 at rate 7. In each
 * case bill 1 is below the threshold, bill 2 is repaid or paid off, bill 3 qualifies: 200000 -> 1400000, with 30000
 * due inside the period -> 210000 (a draft: its whole amount).
 */
class DebtBillServiceTest {

    /**
     * Shared tables: org 1, currencies 1 and 2, and rate table 1 converting currency 2 to 1 at 7.
     * They also hold debt type 8 for loans, debt type 9 for letters of credit, and the threshold
     * setting for fund org 1.
     */
    private static final String[] COMMON = {
        "bos_org.csv", "id,name\n1,集团\n",
        "bd_currency.csv", "id\n1\n2\n",
        "bd_accountingsys_base.csv", "id,baseacctorg,exratetable\n1,1,1\n",
        "bd_exrate.csv", "id,exratetable,orgcur,cur,excval,effectdate\n1,1,2,1,7,2020-01-01\n",
        "sar_debttype.csv", "id,billtype\n8,cfm_loanbill\n9,lc_lettercredit\n",
        "sar_fundthreshold.csv", "id,fundorg,currency\n1,1,1\n"};

    private static void load(String... files) {
        // COMMON is seeded through reset first, so each case's files land on a fresh base.
        TestData.reset(COMMON);
        TestData.load(files);
    }

    /** Loan or bond bills 1-3 with their repayments and repayment plans. */
    private static String[] loans(String form, String loanType) {
        // Fills the status C, loan type, org 1 and currency 2 columns between the bill number and
        // the draw amount.
        String bill = ",C," + loanType + ",1,2,";
        // Bill 2 is repaid in full by repayment 1. Bill 3 has a renewal expiry, a 50000 repayment,
        // and two plan entries: one due inside the period and one after it.
        return new String[]{
            form + ".csv", "id,billno,billstatus,loantype,org,currency,drawamount,expiredate,renewalexpiredate\n"
                + "1,L1" + bill + "100000,2025-01-01,\n"
                + "2,L2" + bill + "200000,2025-01-01,\n"
                + "3,L3" + bill + "200000,2025-01-01,2025-06-01\n",
            form + ".repayplan_entry.csv", "id,parentid,exrepaymentdate,enotrepayamount\n"
                + "1,3,2024-03-15,30000\n2,3,2024-09-15,120000\n",
            "cfm_repaymentbill.csv", "id,bizdate\n1,2024-02-01\n2,2024-03-01\n",
            "cfm_repaymentbill.loans.csv", "id,parentid,e_loanbill,e_repayamount\n1,1,2,200000\n2,2,3,50000\n"};
    }

    /** Letters of credit 1-3, due 2024-03-15 (bill 2 closed), with the given arrivals. */
    private static String[] letters(String arrivals) {
        // Letter 2 has credit status done_close. The arrivals string fills lc_arrival whole, so
        // each test sets how much falls due and when.
        return new String[]{
            "lc_lettercredit.csv", "id,billno,billstatus,creditstatus,org,currency,amount,expiredate,modifytime\n"
                + "1,C1,C,,1,2,100000,2024-03-15,2024-01-01\n"
                + "2,C2,C,done_close,1,2,200000,2024-03-15,2024-01-01\n"
                + "3,C3,C,,1,2,200000,2024-03-15,2024-01-01\n",
            "lc_arrival.csv", "id,lettercredit,arrivalamount,todoamount,endpaydate\n" + arrivals};
    }

    /** The debt-detail form's model for fund organisation 1 and the period. */
    private static MapDataModel periodModel() {
        // The model carries fund org 1 and the period bounds that the callback tests share.
        MapDataModel model = new MapDataModel();
        model.setValue("fundorg", BusinessDataServiceHelper.loadSingleFromCache(1L, "bos_org", "id"));
        model.setValue("reportperiod_startdate", day("2024-01-01"));
        model.setValue("reportperiod_enddate", day("2024-06-30"));
        return model;
    }

    private static Date day(String text) {
        return (Date) Store.parse("date", text);
    }

    private static void assertAmount(String expected, Object actual) {
        // compareTo ignores scale, so 1400000 equals 1400000.00; the message shows both values
        // when they differ.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    /** Checks that billF7Evt offers bill 3 alone, and returns queryBizData's single bean: bill 3, with the amount due. */
    private static DebtDetailBillBean onlyBill3(IDebtBillService service, String billNo, String due) {
        DynamicObject fundOrg = BusinessDataServiceHelper.loadSingleFromCache(1L, "bos_org", "id");
        // The threshold map handed to both calls holds one entry, keyed by 999, with the pair (1,
        // 100).
        Map<Long, Pair<Long, BigDecimal>> amtByOrg = Map.of(999L, Pair.of(1L, new BigDecimal(100)));
        List<QFilter> filters = new ArrayList<>();
        // billF7Evt adds filters to the list, and the first filter's value must be the id set {3},
        // leaving out bills 1 and 2.
        service.billF7Evt(fundOrg, day("2024-06-30"), Set.of(1L), Set.of(), amtByOrg, false, new HashSet<>(), filters);
        assertEquals(Set.of(3L), filters.get(0).getValue());

        // queryBizData gets the period bounds and business date through the map and must return
        // bill 3 alone.
        List<DebtDetailBillBean> beans = service.queryBizData(fundOrg, Set.of(), Set.of(1L), amtByOrg, false, new HashSet<>(),
                Map.of("reportperiod_startdate", day("2024-01-01"), "reportperiod_enddate", day("2024-06-30"), "bizdate", day("2024-06-30")));
        assertEquals(1, beans.size());
        DebtDetailBillBean bean = beans.get(0);
        assertEquals(billNo, bean.getDebtBillNo());
        // 200000 in currency 2 at rate 7 gives 1400000.
        assertAmount("1400000", bean.getDebtCapitalAmt());
        // The due amount differs by bill kind, so each caller passes its own.
        assertAmount(due, bean.getCurrentExpireAmt());
        // In every case the due date is 2024-03-15, coming from the plan entry, the arrival's
        // end-pay date or the draft's acceptance date.
        assertEquals(day("2024-03-15"), bean.getCurrentExpireDate());
        return bean;
    }

    @Test
    void loanBillsOutstandingAboveTheThresholdBecomeBeans() {
        load(loans("cfm_loanbill", ""));

        // The renewal expiry 2025-06-01 is expected over the original expiry 2025-01-01.
        assertEquals(day("2025-06-01"), onlyBill3(new CfmLoanBillService(), "L3", "210000").getExpireDate());
    }

    @Test
    void bondBillsOutstandingAboveTheThresholdBecomeBeans() {
        // The same three bills as the loan test, under the bond form with loan type bond.
        load(loans("cfm_loanbill_bond", "bond"));

        onlyBill3(new CfmLoanBillBondService(), "L3", "210000");
    }

    @Test
    void draftsNotPaidOffAboveTheThresholdBecomeBeans() {
        // Draft 2 is paid off by trade 1 on 2024-04-01, inside the period. Draft 1, at 100000 x 7
        // = 700000, is below the threshold.
        load("cdm_draftbilltype.csv", "id,settlementtype\n1,5\n",
            "cdm_payablebill.csv", "id,billno,billstatus,draftbilltype,company,drawercompany,currency,amount,acceptdate\n"
                + "1,D1,C,1,1,1,2,100000,2024-03-15\n"
                + "2,D2,C,1,1,1,2,200000,2024-03-15\n"
                + "3,D3,C,1,1,1,2,200000,2024-03-15\n",
            "cdm_drafttradebill.csv", "id,tradetype,bizdate,billstatus\n1,payoff,2024-04-01,C\n",
            "cdm_drafttradebill.entrys.csv", "id,parentid,draftbill\n1,1,2\n");

        // A draft accepted inside the period falls due whole.
        onlyBill3(new CdmPayableBillService(), "D3", "1400000");
    }

    @Test
    void lettersOfCreditOpenAboveTheThresholdBecomeBeans() {
        // One arrival of 30000 on the due date gives 30000 x 7 = 210000, and the bean takes debt
        // type 9 from sar_debttype.
        load(letters("1,3,30000,30000,2024-03-15\n"));

        assertEquals(9L, onlyBill3(new LcLetterCreditService(), "C3", "210000").getDebtType());
    }

    @Test
    void letterOfCreditArrivalsDueTogetherAddUp() {
        // Arrivals of 20000 and 10000 due on the same date add up to 30000, again giving 210000.
        load(letters("1,3,20000,20000,2024-03-15\n2,3,10000,10000,2024-03-15\n"));

        onlyBill3(new LcLetterCreditService(), "C3", "210000");
    }

    @Test
    void letterOfCreditWithNoDebtTypeBecomesABeanOfDebtType0() {
        load(letters("1,3,30000,30000,2024-03-15\n"));
        // Deleting the letter-of-credit debt type leaves the bean's type at 0 while the amounts
        // stay the same.
        DeleteServiceHelper.delete("sar_debttype", new QFilter("billtype", "=", "lc_lettercredit").toArray());

        assertEquals(0L, onlyBill3(new LcLetterCreditService(), "C3", "210000").getDebtType());
    }

    @Test
    void closeCallBackCountsAnArrivalDueOnThePeriodStart() {
        // The 20000 arrival falls on 2024-01-01, the first day of the period, and still counts:
        // 20000 + 10000 = 30000 -> 210000. The earlier date becomes the current expiry date.
        load(letters("1,3,20000,20000,2024-01-01\n2,3,10000,10000,2024-03-15\n"));
        MapDataModel model = periodModel();

        new LcLetterCreditService().billCloseCallBack("lc_lettercredit", BusinessDataServiceHelper.loadSingleFromCache(3L, "lc_lettercredit", "id"), model);

        assertAmount("210000", model.getValue("currentexpireamt"));
        assertEquals(day("2024-01-01"), model.getValue("currentexpiredate"));
    }

    @Test
    void closeCallBackFillsTheModelFromTheLoanBill() {
        load(loans("cfm_loanbill", ""));
        // One rate adjustment on bill 3 supplies the expected interest rate of 3.5.
        TestData.load("cfm_loanbill.rateadjust_entry.csv", "id,parentid,ra_effectdate,ra_yearrate\n1,3,2024-01-01,3.5\n");
        MapDataModel model = periodModel();

        new CfmLoanBillService().billCloseCallBack("cfm_loanbill", BusinessDataServiceHelper.loadSingleFromCache(3L, "cfm_loanbill", "id"), model);

        assertEquals(8L, model.getValue("debttype"));
        assertAmount("1400000", model.getValue("debtcapitalamt"));
        assertAmount("3.5", model.getValue("debtinterestrate"));
        assertEquals(day("2025-06-01"), model.getValue("expiredate"));
        assertAmount("210000", model.getValue("currentexpireamt"));
        assertEquals(day("2024-03-15"), model.getValue("currentexpiredate"));
        // The source entry at index 0 shows the draw bill with its 200000 draw amount,
        // unconverted.
        assertEquals("提款单", model.getValue("src_billtype", 0));
        assertAmount("200000", model.getValue("src_amount", 0));
    }
}
