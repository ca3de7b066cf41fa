// Stand-in for the host platform: a file to upload, with its target path, content and upload options (the name is
// not kept here).
package kd.bos.service.attachment;

import java.io.InputStream;

public class FileItemExt {
    private final String path;
    private final InputStream inputStream;
    private FileSource source;
    private boolean computeDigest;
    private boolean createNewFileWhenExists;
    private String appId;

    public FileItemExt(String fileName, String path, InputStream inputStream) {
        this.path = path;
        this.inputStream = inputStream;
    }

    public String getPath() {
        return path;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setSource(FileSource source) {
        this.source = source;
    }

    public void setComputeDigest(boolean computeDigest) {
        this.computeDigest = computeDigest;
    }

    public void setCreateNewFileWhenExists(boolean createNewFileWhenExists) {
        this.createNewFileWhenExists = createNewFileWhenExists;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
