/*
 * Holds one debt detail row built from a single debt bill: header values such as bill type,
 * reporting currency, dates, amounts, creditor and rate, plus a list of source-bill entries in the
 * nested EntryEntity. It has no logic of its own. Each getter returns exactly what its setter last
 * stored, and every field starts as null because all of them are reference types.
 * IDebtBillService.queryBizData returns lists of these beans and dynamicObjectToBean returns one
 * per debt bill, so the bean carries data from those services to whatever consumes the detail
 * rows.
 */
package kd.tmc.sar.business.opservice.debt;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * 债务明细单据数据：由一张债务单据转换而来
 */
public class DebtDetailBillBean {

    /** 单据类型（表单编码） */
    private String billType;
    /** 上报币种 */
    private Long upCurrency;
    /** 资金组织 */
    private Long fundOrg;
    /** 单据日期 */
    private Date bizDate;
    /** 查询周期开始日期 */
    private Date startDate;
    /** 查询周期结束日期 */
    private Date endDate;
    /** 债务单据编号 */
    private String debtBillNo;
    /** 债务类型 */
    private Long debtType;
    /** 债务组织 */
    private Long debtOrg;
    /** 债务本金（上报币种） */
    private BigDecimal debtCapitalAmt;
    /** 债权人 */
    private String creditorText;
    /** 利率 */
    private BigDecimal debtInterestRate;
    /** 债务业务日期 */
    private Date debtBizData;
    /** 到期日 */
    private Date expireDate;
    /** 本期到期金额（上报币种） */
    private BigDecimal currentExpireAmt;
    /** 本期到期日 */
    private Date currentExpireDate;
    /** 源单分录 */
    private List<EntryEntity> srcEntryEntity;

    /**
     * billType holds a form code; BillTypeEnum.getNameByValue turns the four known codes into
     * display names and returns null for any other code.
     */
    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    /**
     * upCurrency, fundOrg, debtType and debtOrg are boxed Long ids, so null rather than zero marks
     * an unset value, and unboxing one that was never set throws NullPointerException.
     */
    public Long getUpCurrency() {
        return upCurrency;
    }

    public void setUpCurrency(Long upCurrency) {
        this.upCurrency = upCurrency;
    }

    public Long getFundOrg() {
        return fundOrg;
    }

    public void setFundOrg(Long fundOrg) {
        this.fundOrg = fundOrg;
    }

    /**
     * All Date fields keep the caller's mutable Date object by reference, so changing that Date
     * later also changes the bean.
     */
    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getDebtBillNo() {
        return debtBillNo;
    }

    public void setDebtBillNo(String debtBillNo) {
        this.debtBillNo = debtBillNo;
    }

    public Long getDebtType() {
        return debtType;
    }

    public void setDebtType(Long debtType) {
        this.debtType = debtType;
    }

    public Long getDebtOrg() {
        return debtOrg;
    }

    public void setDebtOrg(Long debtOrg) {
        this.debtOrg = debtOrg;
    }

    public BigDecimal getDebtCapitalAmt() {
        return debtCapitalAmt;
    }

    public void setDebtCapitalAmt(BigDecimal debtCapitalAmt) {
        this.debtCapitalAmt = debtCapitalAmt;
    }

    public String getCreditorText() {
        return creditorText;
    }

    public void setCreditorText(String creditorText) {
        this.creditorText = creditorText;
    }

    public BigDecimal getDebtInterestRate() {
        return debtInterestRate;
    }

    public void setDebtInterestRate(BigDecimal debtInterestRate) {
        this.debtInterestRate = debtInterestRate;
    }

    /**
     * The field and its accessors are spelled debtBizData, while the field builder's getter is
     * getBizData; code that matches by property name must use this spelling.
     */
    public Date getDebtBizData() {
        return debtBizData;
    }

    public void setDebtBizData(Date debtBizData) {
        this.debtBizData = debtBizData;
    }

    public Date getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(Date expireDate) {
        this.expireDate = expireDate;
    }

    /**
     * Of the four types in DebtBillQueryFieldBuilder, only cdm_payablebill names fields for the
     * current-period expiry date and amount; for the other three both builder getters return null.
     */
    public BigDecimal getCurrentExpireAmt() {
        return currentExpireAmt;
    }

    public void setCurrentExpireAmt(BigDecimal currentExpireAmt) {
        this.currentExpireAmt = currentExpireAmt;
    }

    public Date getCurrentExpireDate() {
        return currentExpireDate;
    }

    public void setCurrentExpireDate(Date currentExpireDate) {
        this.currentExpireDate = currentExpireDate;
    }

    /**
     * Returns the stored list itself, not a copy, so adding or removing entries through it changes
     * this bean; it is null until setSrcEntryEntity is called.
     */
    public List<EntryEntity> getSrcEntryEntity() {
        return srcEntryEntity;
    }

    public void setSrcEntryEntity(List<EntryEntity> srcEntryEntity) {
        this.srcEntryEntity = srcEntryEntity;
    }

    /**
     * 债务明细源单分录
     */
    public static class EntryEntity {

        /** 源单类型 */
        private String srcBillType;
        /** 源单编号 */
        private String srcBillNo;
        /** 债务人 */
        private String srcDebtor;
        /** 源单币种 */
        private Long srcCurrency;
        /** 源单金额 */
        private BigDecimal srcAmount;
        /** 债权人 */
        private String srcCreditor;
        /** 开始日期 */
        private Date srcStartDate;
        /** 结束日期 */
        private Date srcEndDate;

        /**
         * Each entry describes one source bill behind the detail row; like the outer bean, its
         * fields start as null and its accessors store and return references unchanged.
         */
        public String getSrcBillType() {
            return srcBillType;
        }

        public void setSrcBillType(String srcBillType) {
            this.srcBillType = srcBillType;
        }

        public String getSrcBillNo() {
            return srcBillNo;
        }

        public void setSrcBillNo(String srcBillNo) {
            this.srcBillNo = srcBillNo;
        }

        public String getSrcDebtor() {
            return srcDebtor;
        }

        public void setSrcDebtor(String srcDebtor) {
            this.srcDebtor = srcDebtor;
        }

        public Long getSrcCurrency() {
            return srcCurrency;
        }

        public void setSrcCurrency(Long srcCurrency) {
            this.srcCurrency = srcCurrency;
        }

        /**
         * srcAmount goes with srcCurrency, while the outer amounts are in the reporting currency,
         * so comparing the two needs a rate such as LargeFundQueryHelper.getRate gives.
         */
        public BigDecimal getSrcAmount() {
            return srcAmount;
        }

        public void setSrcAmount(BigDecimal srcAmount) {
            this.srcAmount = srcAmount;
        }

        public String getSrcCreditor() {
            return srcCreditor;
        }

        public void setSrcCreditor(String srcCreditor) {
            this.srcCreditor = srcCreditor;
        }

        public Date getSrcStartDate() {
            return srcStartDate;
        }

        public void setSrcStartDate(Date srcStartDate) {
            this.srcStartDate = srcStartDate;
        }

        public Date getSrcEndDate() {
            return srcEndDate;
        }

        public void setSrcEndDate(Date srcEndDate) {
            this.srcEndDate = srcEndDate;
        }
    }
}
