/* Stand-in for the platform's attachment service: a file-service folder under the stand-in's base folder,
   and attachment rows in the stand-in form bos_attachment. */
package kd.bos.servicehelper;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Files;

public class AttachmentServiceHelper {

    /**
     * Copies the temporary file behind {@code tempUrl} to
     * {@code <base>/fileservice/<appId>/<formId>/<pkId>/<fileName>} and returns that file's URL.
     */
    public static String saveTempToFileService(String tempUrl, String appId, String formId, Object pkId,
                                               String fileName) {
        Path dir = Files.base().resolve("fileservice").resolve(appId).resolve(formId)
                .resolve(String.valueOf(pkId));
        Path target = dir.resolve(fileName);
        try {
            java.nio.file.Files.createDirectories(target.getParent());
            java.nio.file.Files.copy(Files.path(tempUrl), target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new KDException("Cannot copy " + tempUrl + " to the file service", e);
        }
        return target.toUri().toString();
    }

    /**
     * Records each attachment (keys name, size, url, uid, lastModified) as a row of bos_attachment
     * for the form, the primary key and the attachment control.
     */
    public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        List<DynamicObject> rows = new ArrayList<>(attachments.size());
        for (Map<String, Object> attachment : attachments) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
            row.set("formid", formId);
            row.set("interid", String.valueOf(pkId));
            row.set("attachmentkey", attachKey);
            row.set("name", attachment.get("name"));
            Number size = (Number) attachment.get("size");
            row.set("size", size == null ? null : size.intValue());
            row.set("url", attachment.get("url"));
            row.set("uid", attachment.get("uid"));
            Number lastModified = (Number) attachment.get("lastModified");
            row.set("lastmodified", lastModified == null ? null : lastModified.longValue());
            rows.add(row);
        }
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }
}
