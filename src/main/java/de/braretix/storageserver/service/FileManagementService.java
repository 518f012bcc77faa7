package de.braretix.storageserver.service;

import de.braretix.storageserver.config.StorageserverConfiguration;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.FileSystemUtils;

/**
 * A service for basic file management capabilities.
 */
@Service
@ParametersAreNonnullByDefault
public class FileManagementService {
  private static final String FILES_DIR = "files";
  private static final String TRASH_DIR = "trash";
  // The coarsest last-modified time resolution of common filesystems (FAT keeps two seconds).
  private static final Duration TIMESTAMP_RESOLUTION = Duration.ofSeconds(2);
  private static final Logger LOG =
          LoggerFactory.getLogger(FileManagementService.class);
  private final Clock _clock;
  private final String _filesPath;
  private final String _trashPath;

  private final Set<PosixFilePermission> _filePermissions;
  private final Set<PosixFilePermission> _directoryPermissions;
  private final FileAttribute<?> _directoryPermissionsAttribute;

  @Autowired
  public FileManagementService(final StorageserverConfiguration config,
                               final Clock clock) {
    // Normalizing the root once makes the files and trash paths canonical prefixes for
    // checkWithin. It is made absolute against the working directory, as the servlet container
    // would resolve a relative upload target against its own work directory.
    final Path rootPath = config.getRootPath().toPath().toAbsolutePath().normalize();
    final Path filesDirectory = rootPath.resolve(FILES_DIR);
    _filesPath = filesDirectory.toString();
    _trashPath = rootPath.resolve(TRASH_DIR).toString();

    _filePermissions = PosixFilePermissions.fromString(config.getFilePermissions());
    _directoryPermissions = PosixFilePermissions.fromString(config.getDirectoryPermissions());
    // Directories are created with these permissions atomically instead of fixing them afterwards.
    // Note that the process umask may still narrow them.
    _directoryPermissionsAttribute = PosixFilePermissions.asFileAttribute(_directoryPermissions);

    _clock = clock;

    // Runs in the constructor so Tomcat's document root exists before the server starts.
    ensureFilesDirectory(filesDirectory);
  }

  private void ensureFilesDirectory(final Path filesDirectory) {
    if (Files.isDirectory(filesDirectory)) {
      return;
    }

    try {
      Files.createDirectories(filesDirectory, _directoryPermissionsAttribute);
      LOG.info("Created directory {}", filesDirectory);
    } catch (IOException e) {
      LOG.error("Could not create directory " + filesDirectory, e);
    }
  }

  /**
   * Rejects paths that leave the given base directory.
   */
  @Nonnull
  private static Path checkWithin(final String basePath, final Path path) {
    // Both sides are normalized, so "a/../../x" is caught. Example: base /data/files and path
    // /data/files/../trash/x normalize to /data/trash/x, which is rejected.
    if (!path.normalize().startsWith(Paths.get(basePath).normalize())) {
      throw new FileManagementException("Path " + path.normalize() + " is outside of " + basePath);
    }
    return path;
  }

  @Nonnull
  public File getFilesPath() {
    return new File(_filesPath);
  }

  /**
   * Creates a directory under the root path along with any necessary parent directories.
   *
   * @param path - The path of the directory to be created. It is interpreted as relative to the
   *             root path.
   * @return The file object representing the directory.
   * @throws IOException If the directory could not be created.
   */
  @Nonnull
  public File ensureDirectory(final String path) throws IOException {
    return ensureDirectory(_filesPath, path).toFile();
  }

  /**
   * Sets the file permissions from the configuration on a file.
   *
   * @param file    - The file whose permissions to set.
   * @throws IOException If setting the permissions failed.
   */
  public void ensureFilePermissions(final File file) throws IOException {
    Files.setPosixFilePermissions(file.toPath(), _filePermissions);
  }

  /**
   * Creates a directory along with any necessary parent directories.
   *
   * @param basePath - The base path that the {@code path} parameter is relative to.
   * @param path     - The path of the directory to be created. It is interpreted as
   *                 relative to {@code basePath}.
   * @return The path object representing the directory.
   * @throws IOException If the directory could not be created.
   */
  @Nonnull
  private Path ensureDirectory(final String basePath, final String path) throws IOException {
    // Paths.get(base, path) joins the segments; an absolute path argument does not override the
    // base here but is appended, and the check still rejects escapes.
    final Path directory = checkWithin(basePath, Paths.get(basePath, path));
    Files.createDirectories(directory, _directoryPermissionsAttribute);
    return directory;
  }

  /**
   * Deletes a file in the filesystem.
   *
   * @param path     - The path of the directory that contains the file to be deleted. It is
   * interpreted as relative to the root path.
   * @param filename - The filename of the file to be deleted.
   * @throws IOException If the file could not be deleted.
   */
  public void deleteFile(final String path, final String filename) throws IOException {
    final Path targetFile = checkWithin(_filesPath, Paths.get(_filesPath, path, filename));
    // Deleting a directory through this call is skipped rather than failing.
    if (!Files.isRegularFile(targetFile)) {
      return;
    }
    Files.delete(targetFile);
  }

  /**
   * Moves a file into the recycle bin.
   *
   * @param path A path of the directory that contains the file to be deleted. It is
   *             interpreted as relative to the root path.
   * @param filename The filename of the file to be moved.
   * @throws IOException If the trash directory could not be created.
   * @throws FileManagementException if the specified file is a directory, could not be moved or
   *                                 its last-modified time could not be set in the trash.
   */
  public void moveFileToTrash(final String path, final String filename)
          throws IOException, FileManagementException {
    final Path srcFile = checkWithin(_filesPath, Paths.get(_filesPath, path, filename));

    // Directories are refused explicitly, because trash cleanup works per file.
    if (Files.isDirectory(srcFile)) {
      throw new FileManagementException("Moving directories to the trash is not allowed");
    }
    if (!Files.isRegularFile(srcFile)) {
      return;
    }
    // The trash mirrors the directory layout below files, e.g. files/a/b.txt goes to
    // trash/a/b.txt.
    final Path targetPath = ensureDirectory(_trashPath, path);
    // The trash target is checked separately, since the file name could escape the trash
    // directory.
    moveAndUpdateLastModified(srcFile, checkWithin(_trashPath, targetPath.resolve(filename)));
  }

  private void moveAndUpdateLastModified(final Path srcFile, final Path targetFile)
          throws FileManagementException {
    // Taken before the move so the later comparison detects a timestamp that was not applied.
    final Instant now = Instant.now(_clock);
    try {
      // A file already in the trash with the same name is replaced.
      Files.move(srcFile, targetFile, StandardCopyOption.REPLACE_EXISTING);
      Files.setLastModifiedTime(targetFile, FileTime.from(now));
      final FileTime lastModifiedTime =
              Files.getLastModifiedTime(targetFile, LinkOption.NOFOLLOW_LINKS);
      // The trash relies on the last-modified time; without it the file is put back and the call
      // fails. A time stored coarser than the clock still counts as set.
      if (now.minus(TIMESTAMP_RESOLUTION).isAfter(lastModifiedTime.toInstant())) {
        LOG.warn("Could not set last-modified-time on trash file. "
                         + "Moving '{}' back to '{}', to prevent unintended data loss.",
                 targetFile, srcFile);
        Files.move(targetFile, srcFile, StandardCopyOption.REPLACE_EXISTING);
        throw new FileManagementException("Could not set the trash time of " + srcFile);
      }
    } catch (final IllegalStateException | IOException | SecurityException e) {
      LOG.error("Could not move '" + srcFile + "' to trash", e);
      throw new FileManagementException(e);
    }
  }

  /**
   * Deletes a directory in the filesystem.
   *
   * @param path - The path of the directory to be deleted. It is interpreted as
   * relative to the root path.
   * @throws IOException If the directory could not be deleted.
   */
  public void deleteDirectory(final String path) throws IOException {
    final Path targetDir = checkWithin(_filesPath, Paths.get(_filesPath, path));
    if (!Files.isDirectory(targetDir)) {
      return;
    }
    // Follows Spring's recursive delete; the root of the files directory itself can be targeted by
    // an empty path.
    FileSystemUtils.deleteRecursively(targetDir);
  }

  /**
   * Creates a copy of a file in the filesystem at another location. The target directory is
   * created along with all necessary parent directories. If the target file already exists it
   * will be overwritten.
   *
   * @param srcPath  - The path of the file to be copied.
   * @param destPath - The path to where the new file will be created.
   * @throws IOException             If the file or directory could not be created/deleted.
   * @throws FileManagementException If the source file is not a regular file.
   */
  public void copyFile(final String srcPath, final String destPath)
          throws IOException, FileManagementException {
    final Path srcFile = checkWithin(_filesPath, Paths.get(_filesPath, srcPath));
    final Path destFile = checkWithin(_filesPath, Paths.get(_filesPath, destPath));

    if (!Files.isRegularFile(srcFile)) {
      throw new FileManagementException(
              "File " + srcFile.normalize() + " does not exist or is not a regular file");
    }

    // getParent is null only for a root-less single path, which cannot occur after joining with
    // _filesPath, but is guarded anyway.
    final Path destDir = destFile.getParent();
    if (destDir != null) {
      Files.createDirectories(destDir, _directoryPermissionsAttribute);
    }

    Files.copy(srcFile, destFile, StandardCopyOption.REPLACE_EXISTING);
    // Copies take the configured permissions; moved files keep their existing ones.
    Files.setPosixFilePermissions(destFile, _filePermissions);
  }

  /**
   * Moves a file within the filesystem. The target directory is created along with all necessary
   * parent directories.
   *
   * @param srcPath  - The path of the file to be moved.
   * @param destPath - The target file location.
   * @throws IOException             If the file or directory could not be created/deleted/moved.
   * @throws FileManagementException If the source file is not a regular file.
   */
  public void moveFile(final String srcPath, final String destPath)
          throws IOException, FileManagementException {
    final Path srcFile = checkWithin(_filesPath, Paths.get(_filesPath, srcPath));
    final Path destFile = checkWithin(_filesPath, Paths.get(_filesPath, destPath));

    // Also rejects directories, so whole trees are never moved through this call.
    if (!Files.isRegularFile(srcFile)) {
      throw new FileManagementException(
              "File " + srcFile.normalize() + " does not exist or is not a regular file");
    }

    final Path destDir = destFile.getParent();
    if (destDir != null) {
      Files.createDirectories(destDir, _directoryPermissionsAttribute);
    }

    Files.move(srcFile, destFile, StandardCopyOption.REPLACE_EXISTING);
  }
}
