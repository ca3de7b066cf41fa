// Stand-in for the host platform: a file to upload, its target path and content; the file service here uses neither
// the name nor the upload options, so they are not kept.
package kd.bos.service.attachment;

import java.io.InputStream;

public class FileItemExt {
    private final String path;
    private final InputStream inputStream;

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
    }

    public void setComputeDigest(boolean computeDigest) {
    }

    public void setCreateNewFileWhenExists(boolean createNewFileWhenExists) {
    }

    public void setAppId(String appId) {
    }
}
