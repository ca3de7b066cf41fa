// Stand-in for the host platform's file service: files are kept under a local folder; a stored file's URL is its
// path below that folder.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import kd.bos.service.attachment.FileItemExt;

public class FileService {
    private final Path root;

    public FileService(Path root) {
        this.root = root;
    }

    public String upload(FileItemExt item) {
        Path file = resolve(item.getPath());
        try (InputStream in = item.getInputStream()) {
            Files.createDirectories(file.getParent());
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return item.getPath();
    }

    public InputStream getInputStream(String path) {
        try {
            return Files.newInputStream(resolve(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void delete(String path) {
        try {
            Files.deleteIfExists(resolve(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Path resolve(String path) {
        return root.resolve(path.replaceFirst("^/+", ""));
    }
}
