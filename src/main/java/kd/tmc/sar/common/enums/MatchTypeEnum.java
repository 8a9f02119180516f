/*
 * A single match type; getValue returns the stored text contract.
 */
package kd.tmc.sar.common.enums;

/**
 * 数据匹配规则的匹配类型
 */
public enum MatchTypeEnum {

    /** 合同 */
    CONTRACT("contract");

    private final String value;

    MatchTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
