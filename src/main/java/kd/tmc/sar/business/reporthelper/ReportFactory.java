/*
 * Resolves report helpers by simple class name. A static table maps each registered name to its
 * fully qualified name under this package. Lookups pass that qualified name to
 * TypesContainer.getOrRegisterSingletonInstance, and the Class-based lookup reduces to the
 * name-based one.
 */
package kd.tmc.sar.business.reporthelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;

/**
 * 报送统一处理工厂
 */
public class ReportFactory {

    /**
     * The map is filled once in the static block. A name missing from it makes getService throw,
     * so a new helper is reachable only after its entry is added here.
     */
    private static Map<String, String> serviceMap = new HashMap<>(16);
    /**
     * The prefix ends with a dot so that appending a simple name gives a complete qualified class
     * name.
     */
    private static String mPath = "kd.tmc.sar.business.reporthelper.";

    static {
        serviceMap.put("BankAccountRptHelper", mPath + "BankAccountRptHelper");
        serviceMap.put("FundSettleRptHelper", mPath + "FundSettleRptHelper");
        serviceMap.put("BankLoanRptHelper", mPath + "BankLoanRptHelper");
        serviceMap.put("CusSuppRptHelper", mPath + "CusSuppRptHelper");
        serviceMap.put("FundDerivativesBizRptHelper", mPath + "FundDerivativesBizRptHelper");
        serviceMap.put("SupplyFinanceRptHelper", mPath + "SupplyFinanceRptHelper");
        serviceMap.put("FinaInvestBusinessRptHelper", mPath + "FinaInvestBusinessRptHelper");
        serviceMap.put("GuaranteeRptHelper", mPath + "GuaranteeRptHelper");
        serviceMap.put("CreditLetterRptHelper", mPath + "CreditLetterRptHelper");
        serviceMap.put("GuaranteeContractRptHelper", mPath + "GuaranteeContractRptHelper");
        serviceMap.put("ReceivableBillRptHelper", mPath + "ReceivableBillRptHelper");
        serviceMap.put("PayableBillRptHelper", mPath + "PayableBillRptHelper");
        serviceMap.put("ApBondRptHelper", mPath + "ApBondRptHelper");
        serviceMap.put("ContractRptHelper", mPath + "ContractRptHelper");
        serviceMap.put("VatInvoiceHelper", mPath + "VatInvoiceHelper");
        serviceMap.put("ReceAccountRptHelper", mPath + "ReceAccountRptHelper");
        serviceMap.put("PayAccountRptHelper", mPath + "PayAccountRptHelper");
    }

    public ReportFactory() {
    }

    public static <T> T getService(Class<T> clazz) {
        // Only clazz.getSimpleName() is used, so the package of clazz is ignored. The (T) cast is
        // unchecked: if the registered class does not match, a ClassCastException appears where
        // the caller assigns the result.
        return (T)getService(clazz.getSimpleName());
    }

    public static Object getService(String serviceName) {
        String className = serviceMap.get(serviceName);
        // An unregistered name fails at once with a RuntimeException naming the service, rather
        // than returning null.
        if (className == null) {
            throw new RuntimeException(String.format("%s service implementation was not found。", serviceName));
        } else {
            return TypesContainer.getOrRegisterSingletonInstance(className);
        }
    }
}
