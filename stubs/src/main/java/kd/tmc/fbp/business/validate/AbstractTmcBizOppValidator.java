/* Stand-in for the finance library: the base of an operation's validators. The stand-in operation runs validate and reads the messages. */
package kd.tmc.fbp.business.validate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;

public abstract class AbstractTmcBizOppValidator {

    private final List<Map.Entry<ExtendedDataEntity, String>> errorMessages = new ArrayList<>();

    /** The fields the validator reads; subclasses add to this list. */
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>();
        selector.add("id");
        return selector;
    }

    public abstract void validate(ExtendedDataEntity[] dataEntities) throws KDBizException;

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errorMessages.add(Map.entry(dataEntity, message));
    }

    /** The messages added so far, each with the item it refuses, in the order they were added. */
    public List<Map.Entry<ExtendedDataEntity, String>> getErrorMessages() {
        return errorMessages;
    }
}
