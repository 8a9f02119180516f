/*
 * Four debt form codes paired with display names; getNameByValue returns the name of the first
 * constant whose code matches.
 */
package kd.tmc.sar.common.enums;

/**
 * 债务单据类型：value 为单据的表单编码，name 为该表单的名称
 */
public enum BillTypeEnum {

    LOANBILL("cfm_loanbill", "提款单"),
    LOANBILL_BOND("cfm_loanbill_bond", "债券发行提款单"),
    PAYABLEBILL("cdm_payablebill", "应付票据"),
    LETTERCREDIT("lc_lettercredit", "信用证");

    private final String value;
    private final String name;

    BillTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    /**
     * 根据表单编码取单据名称，未知的编码返回 null
     */
    public static String getNameByValue(String value) {
        // Each constant's code calls equals on the argument, so a null argument matches nothing
        // and returns null instead of throwing.
        for (BillTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type.name;
            }
        }
        return null;
    }
}
