/* Stand-in for the finance library: the base of an operation's validators. The stand-in operation runs validate and reads the messages. */
package kd.tmc.fbp.business.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;

public abstract class AbstractTmcBizOppValidator {

    private final List<String> errorMessages = new ArrayList<>();

    /** The fields the validator reads; subclasses add to this list. */
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>();
        selector.add("id");
        return selector;
    }

    public abstract void validate(ExtendedDataEntity[] dataEntities) throws KDBizException;

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errorMessages.add(message);
    }

    /** The messages added so far: any message stops the operation. */
    public List<String> getErrorMessages() {
        return errorMessages;
    }
}
