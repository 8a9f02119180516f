/*
 * A single validation outcome; its code notpass is the text the report tests expect in the data
 * check column.
 */
package kd.tmc.sar.common.enums;

/**
 * 数据校验结果
 */
public enum CheckDataEnum {

    /** 校验不通过 */
    NOT_PASS("notpass");

    private final String code;

    CheckDataEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
