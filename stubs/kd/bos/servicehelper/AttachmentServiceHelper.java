// Stand-in for the host platform: attachments of an attachment panel, kept as rows of bos_attachment in the store
// (formid, pkid, panel, name, url, size, description).
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class AttachmentServiceHelper {
    private static final String[] KEYS = {"name", "url", "size", "description"};

    /** The panel's attachments of the record, each as a map of name, url, size and description. */
    public static List<Map<String, Object>> getAttachments(String formId, Object pk, String attachmentKey) {
        DynamicObject[] rows = new HRBaseServiceHelper("bos_attachment").query(String.join(",", KEYS), new QFilter("formid", "=", formId)
                .and("pkid", "=", String.valueOf(pk)).and("panel", "=", attachmentKey).toArray());
        return Arrays.stream(rows).map(row -> {
            Map<String, Object> attachment = new LinkedHashMap<>();
            Arrays.stream(KEYS).forEach(key -> attachment.put(key, row.get(key)));
            return attachment;
        }).collect(Collectors.toList());
    }
}
