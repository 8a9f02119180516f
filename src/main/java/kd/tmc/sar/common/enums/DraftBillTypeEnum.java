/*
 * Draft kind codes; getValue returns the lowercase stored text, bank or business, not the constant
 * name.
 */
package kd.tmc.sar.common.enums;

/**
 * 票据类型
 */
public enum DraftBillTypeEnum {

    /** 银行承兑汇票 */
    BANK("bank"),
    /** 商业承兑汇票 */
    BUSINESS("business");

    private final String value;

    DraftBillTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
