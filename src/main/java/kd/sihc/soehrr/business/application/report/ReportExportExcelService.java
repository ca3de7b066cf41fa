package kd.sihc.soehrr.business.application.report;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;

/**
 * Fetches report files (uploaded workbooks, stored attachments, CSV detail files) into local temporary files.
 */
public class ReportExportExcelService {

    /** A temporary upload, copied to a local file; returns its path. */
    public String downloadTempFile(String url) throws IOException {
        return download(FileServiceFactory.getTempFileService(), url).getPath();
    }

    /** A stored attachment, copied to a local file; returns its path. */
    public String downloadFile(String url) throws IOException {
        return download(FileServiceFactory.getAttachmentFileService(), url).getPath();
    }

    /** A stored CSV detail file, copied to a local file that the caller deletes. */
    public File downloadCsvFile(String url) throws IOException {
        return download(FileServiceFactory.getAttachmentFileService(), url);
    }

    private static File download(FileService fileService, String url) throws IOException {
        // the local name ends as the stored one, so its extension still tells the file type
        File file = File.createTempFile("download", "-" + url.substring(url.lastIndexOf('/') + 1));
        try (InputStream in = fileService.getInputStream(url)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | RuntimeException e) {
            // the caller never gets the file to delete
            Files.deleteIfExists(file.toPath());
            throw e;
        }
        return file;
    }
}
