/* Stand-in for the host platform: the attachment file store, in the folder named by -Dhost.files. */
package kd.bos.fileservice;

import java.nio.file.Paths;

public final class FileServiceFactory {
    private FileServiceFactory() {
    }

    public static FileService getAttachmentFileService() {
        return new FileService(Paths.get(System.getProperty("host.files", System.getProperty("java.io.tmpdir") + "/host-files")));
    }
}
