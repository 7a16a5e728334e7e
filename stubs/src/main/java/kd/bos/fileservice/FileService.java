// Stand-in for the host platform: the attachment file service, kept in a local folder.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Files are stored under a root folder by their path. They are read back by that path or by the
 * URL that {@code UrlService} gives for it (a file: URL).
 */
public class FileService {

    private final Path root;

    public FileService(Path root) {
        this.root = root.toAbsolutePath().normalize();
    }

    /** Stores the item's content under its path and returns the path. */
    public String upload(FileItem item) {
        String path = item.getPath() != null ? item.getPath() : item.getName();
        Path file = getFile(path);
        try (InputStream in = item.getInputStream()) {
            Files.createDirectories(file.getParent());
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException("Upload failed: " + path, e);
        }
        return "/" + root.relativize(file).toString().replace('\\', '/');
    }

    /** Opens a stored file, given by its path or its URL. */
    public InputStream getInputStream(String pathOrUrl) {
        Path file = getFile(pathOrUrl);
        try {
            return Files.newInputStream(file);
        } catch (IOException e) {
            throw new UncheckedIOException("No such file: " + pathOrUrl, e);
        }
    }

    /** The local file behind a path or URL; it must lie under the root folder. */
    public Path getFile(String pathOrUrl) {
        if (pathOrUrl == null || pathOrUrl.trim().isEmpty()) {
            throw new IllegalArgumentException("No file path given");
        }
        Path file;
        if (pathOrUrl.startsWith("file:")) {
            file = Paths.get(URI.create(pathOrUrl));
        } else {
            String relative = pathOrUrl.replace('\\', '/');
            while (relative.startsWith("/")) {
                relative = relative.substring(1);
            }
            file = root.resolve(relative);
        }
        file = file.toAbsolutePath().normalize();
        if (!file.startsWith(root) || file.equals(root)) {
            throw new IllegalArgumentException("Not a file of this service: " + pathOrUrl);
        }
        return file;
    }
}
