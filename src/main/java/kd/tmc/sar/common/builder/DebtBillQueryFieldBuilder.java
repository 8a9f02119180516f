package kd.tmc.sar.common.builder;

/** PLACEHOLDER until the debt issue: throws. */
public class DebtBillQueryFieldBuilder {
    public static DebtBillQueryFieldBuilder getDebtBillQueryFieldObj(String billType) { throw new UnsupportedOperationException(); }
    public String getBillNo() { return null; }
    public String getOrg() { return null; }
    public String getCompany() { return null; }
    public String getCurrency() { return null; }
    public String getDebtCapitalAmt() { return null; }
    public String getCreditor() { return null; }
    public String getDebtInterestRate() { return null; }
    public String getBizData() { return null; }
    public String getExpireDate() { return null; }
    public String getRenewalexpiredate() { return null; }
    public String getCurrentExpireDate() { return null; }
    public String getCurrentExpireAmt() { return null; }
}
