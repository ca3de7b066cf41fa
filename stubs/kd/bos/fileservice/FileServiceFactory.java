// Stand-in for the host platform's file services: attachments are kept in the folder the setting file.folder names
// (default "files" under the working directory), temporary uploads in its sub-folder "temp".
package kd.bos.fileservice;

import java.nio.file.Path;
import java.nio.file.Paths;

import kd.bos.context.RequestContext;

public class FileServiceFactory {
    private static final Path FOLDER = Paths.get(RequestContext.get().getSetting("file.folder", "files"));
    private static final FileService ATTACHMENT = new FileService(FOLDER);
    private static final FileService TEMP = new FileService(FOLDER.resolve("temp"));

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }

    public static FileService getTempFileService() {
        return TEMP;
    }
}
