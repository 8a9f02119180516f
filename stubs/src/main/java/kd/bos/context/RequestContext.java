/* Stand-in for the platform's request context: the scheduler passes it to tasks; it carries nothing here. */
package kd.bos.context;

public class RequestContext {
}
