/* Stand-in for the platform: reads form metadata; a form's metadata id is its number. */
package kd.bos.metadata.dao;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.stub.Meta;

public class MetadataDao {

    /**
     * The category is ignored here, so every number is looked up as a form.
     */
    public static String getIdByNumber(String number, MetaCategory category) {
        return Meta.exists(number) ? number : null;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        List<ControlAp<?>> items = Meta.form(id).items.stream()
                .map(f -> new ControlAp<Object>(f.key, new LocaleString(f.caption))).collect(Collectors.toList());
        return new FormMetadata(items);
    }
}
