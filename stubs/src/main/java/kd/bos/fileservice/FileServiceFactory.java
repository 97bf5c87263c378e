// Stand-in for the host platform's kd.bos.fileservice.FileServiceFactory.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class FileServiceFactory {

    /** Attachments are files under this folder (system property stubs.files, default "files"); paths are relative to it. */
    public static FileService getAttachmentFileService() {
        Path root = Path.of(System.getProperty("stubs.files", "files"));
        return path -> {
            try {
                return Files.newInputStream(root.resolve(path.startsWith("/") ? path.substring(1) : path));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        };
    }
}
