/*
 * Bond issue business status codes; getValue returns the stored text, and the bond report test
 * uses drawed, partpayment and closeout.
 */
package kd.tmc.sar.common.enums;

/**
 * 债券发行业务状态
 */
public enum IssueBizStatusEnum {

    /** 提款中 */
    DRAWING("drawing"),
    /** 已提款 */
    DRAWED("drawed"),
    /** 部分还款 */
    PARTPAYMENT("partpayment"),
    /** 全部还款 */
    ALLPAYMENT("allpayment"),
    /** 已结清 */
    CLOSEOUT("closeout");

    private final String value;

    IssueBizStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
