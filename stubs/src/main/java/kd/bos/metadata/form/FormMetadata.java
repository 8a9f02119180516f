/* Stand-in for the platform: the runtime metadata of a form: its controls, one per field and per control line. */
package kd.bos.metadata.form;

import java.util.List;

public class FormMetadata {

    private final List<ControlAp<?>> items;

    public FormMetadata(List<ControlAp<?>> items) {
        this.items = items;
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }
}
