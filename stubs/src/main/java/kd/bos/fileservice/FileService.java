/* Stand-in for the host platform: a file store; a url is a path inside its folder. */
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class FileService {
    private final Path root;

    public FileService(Path root) {
        this.root = root;
    }

    public InputStream getInputStream(String url) throws IOException {
        return Files.newInputStream(path(url));
    }

    /** Where the file of a url lies. */
    public Path path(String url) {
        return root.resolve(url);
    }

    public String upload(String url, InputStream in) throws IOException {
        Path path = path(url);
        Files.createDirectories(path.getParent());
        Files.copy(in, path, StandardCopyOption.REPLACE_EXISTING);
        return url;
    }
}
