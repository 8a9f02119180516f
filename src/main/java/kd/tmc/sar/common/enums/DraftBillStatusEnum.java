/*
 * Draft bill status codes; getValue returns the stored lowercase text, such as endorsed or
 * splited, which differs from the constant names.
 */
package kd.tmc.sar.common.enums;

/**
 * 票据状态
 */
public enum DraftBillStatusEnum {

    /** 已背书 */
    ENDORSE("endorsed"),
    /** 已托收 */
    COLLECTED("collected"),
    /** 已贴现 */
    DISCOUNTED("discounted"),
    /** 已拆分 */
    SPLITED("splited");

    private final String value;

    DraftBillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
