// Stand-in for the host platform: the stored path of an attachment of a record.
package kd.bos.util;

public class FileNameUtils {
    public static String getAttachmentFileName(String tenantId, String accountId, Object pk, String fileName) {
        return "/" + tenantId + "/" + accountId + "/attachments/" + pk + "/" + fileName;
    }
}
