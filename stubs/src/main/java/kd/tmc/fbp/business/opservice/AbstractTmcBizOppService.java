/* Stand-in for the finance library: the base of an operation service, run by the stand-in operation before the operation's own effect. */
package kd.tmc.fbp.business.opservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;

public abstract class AbstractTmcBizOppService {

    public abstract void process(DynamicObject[] dataEntities) throws KDException;
}
