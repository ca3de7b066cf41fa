// Stand-in for the sibling module: copies attachments (maps from AttachmentServiceHelper.getAttachments) to the
// attachment panel of another record; the copy points to the same file.
package kd.sihc.soebs.business.common.utils;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class AttachmentTransferUtils {
    public static void attachmentTransfer(String targetEntity, long targetPk, String attachmentKey, List<Map<String, Object>> attachments) {
        HRBaseServiceHelper store = new HRBaseServiceHelper("bos_attachment");
        for (Map<String, Object> attachment : attachments) {
            DynamicObject row = store.generateEmptyDynamicObject();
            attachment.forEach(row::set);
            row.set("formid", targetEntity);
            row.set("pkid", String.valueOf(targetPk));
            row.set("panel", attachmentKey);
            store.saveOne(row);
        }
    }
}
