/* Stand-in for the finance library's constants. */
package kd.tmc.fbp.common.constant;

import java.math.BigDecimal;

public class Constants {

    /** 一万: amounts entered in units of ten thousand are multiplied by it. */
    public static final BigDecimal TEN_THOUSAND = new BigDecimal(10000);
}
