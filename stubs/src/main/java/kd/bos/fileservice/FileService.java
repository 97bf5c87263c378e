// Stand-in for the host platform's kd.bos.fileservice.FileService.
package kd.bos.fileservice;

import java.io.InputStream;

public interface FileService {

    InputStream getInputStream(String path);
}
