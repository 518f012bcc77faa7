/*
 * Integration tests that start the whole storage server on a random port and drive its file
 * actions over HTTP, checking the results on disk under a JUnit temporary root. The static _root
 * is filled before the Spring context starts, so the dynamic property source can point the
 * server's root path at it, and the helpers write test files into its files subdirectory, the area
 * the server manages and serves. A test configuration swaps in a fixed clock so trash timestamps
 * can be compared exactly. All tests share one root and one context, so each works in its own
 * subdirectory.
 */
package de.braretix.storageserver;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import de.braretix.storageserver.config.StorageserverConfiguration;
import de.braretix.storageserver.service.FileManagementException;
import de.braretix.storageserver.service.FileManagementService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Calls the running server over HTTP, with the root path in a temporary directory and a fixed
 * clock for trash timestamps.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ParametersAreNonnullByDefault
class StorageserverApplicationTest {
  /**
   * Fixed instant used both by the clock bean and to check the trashed file's last-modified time.
   */
  private static final Instant NOW = Instant.parse("2026-01-02T03:04:05Z");
  /**
   * POSIX permissions expected on files the server writes; reading them needs a filesystem with
   * POSIX attributes, or Files.getPosixFilePermissions throws UnsupportedOperationException.
   */
  private static final String FILE_PERMISSIONS = "rw-r-----";

  /**
   * Static, so the directory exists before the context is built and the property source below can
   * read it.
   */
  @TempDir
  static Path _root;

  @Autowired
  private TestRestTemplate _rest;

  /**
   * The value is given as a supplier, so the path is computed from _root only when the context
   * reads the property.
   */
  @DynamicPropertySource
  static void rootPath(final DynamicPropertyRegistry registry) {
    // Relative to the working directory, as a root path may be given.
    registry.add("storageserver.root-path",
        () -> Path.of("").toAbsolutePath().relativize(_root).toString());
  }

  @TestConfiguration
  static class FixedClock {
    /**
     * Primary makes this fixed clock win over any other Clock bean the application defines.
     */
    @Bean
    @Primary
    @Nonnull
    Clock fixedClock() {
      return Clock.fixed(NOW, ZoneOffset.UTC);
    }
  }

  /**
   * Treats params as name/value pairs, so ("basePath", "delete", "filename", "a.txt") sends
   * basePath=delete and filename=a.txt; an odd count reads past the array and throws.
   */
  @Nonnull
  private String post(final String action, final String... params) {
    final MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
    for (int i = 0; i < params.length; i += 2) {
      form.add(params[i], params[i + 1]);
    }
    return _rest.postForObject("/fileManagementServices?action=" + action, form, String.class);
  }

  @Nonnull
  private String save(final String basePath, final String filename, final String content) {
    final MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
    form.add("basePath", basePath);
    // Giving the part a filename makes it go out as a file upload; the name is sent as given, so a
    // test can pass a name such as ../b.txt.
    form.add("fileStream", new ByteArrayResource(content.getBytes()) {
      @Override
      public String getFilename() {
        return filename;
      }
    });
    return _rest.postForObject("/fileManagementServices?action=saveFile", form, String.class);
  }

  @Nonnull
  private static Path file(final String path, final String content) throws Exception {
    // Test files go under root/files, the area the server works in, with parent directories
    // created first.
    final Path file = _root.resolve("files").resolve(path);
    Files.createDirectories(file.getParent());
    return Files.writeString(file, content);
  }

  @Nonnull
  private static String permissions(final Path file) throws Exception {
    return PosixFilePermissions.toString(Files.getPosixFilePermissions(file));
  }

  @Test
  void startCreatesFilesDirectory() {
    assertThat(_root.resolve("files")).isDirectory();
  }

  @Test
  void saveFileStoresFileForDownload() throws Exception {
    assertThat(save("save/dir", "a.txt", "saved")).isEqualTo("ok");

    final Path saved = _root.resolve("files/save/dir/a.txt");
    assertThat(saved).hasContent("saved");
    assertThat(permissions(saved)).isEqualTo(FILE_PERMISSIONS);
    // The saved file is served at its path relative to files, without the files prefix.
    assertThat(_rest.getForObject("/save/dir/a.txt", String.class)).isEqualTo("saved");
  }

  @Test
  void saveFileRejectsNameLeavingTargetDirectory() {
    assertThat(save("evil", "../b.txt", "x")).isEqualTo("Invalid file name ../b.txt");
    assertThat(_root.resolve("files/b.txt")).doesNotExist();
  }

  @Test
  void deleteFileRemovesFileAndIgnoresMissingOne() throws Exception {
    final Path target = file("delete/a.txt", "x");

    assertThat(post("deleteFile", "basePath", "delete", "filename", "a.txt")).isEqualTo("ok");
    assertThat(target).doesNotExist();
    assertThat(post("deleteFile", "basePath", "delete", "filename", "a.txt")).isEqualTo("ok");
  }

  @Test
  void trashFileMovesFileWithClockTimeAndRefusesDirectory() throws Exception {
    final Path source = file("trash/dir/a.txt", "x");

    assertThat(post("trashFile", "basePath", "trash/dir", "filename", "a.txt")).isEqualTo("ok");
    // The trash sits beside files under the root and keeps the basePath layout, here trash/dir.
    final Path trashed = _root.resolve("trash/trash/dir/a.txt");
    assertThat(source).doesNotExist();
    assertThat(trashed).hasContent("x");
    assertThat(Files.getLastModifiedTime(trashed)).isEqualTo(FileTime.from(NOW));

    // basePath trash with filename dir names the directory that holds a.txt, which must be refused
    // and left in place.
    assertThat(post("trashFile", "basePath", "trash", "filename", "dir"))
        .isEqualTo("Moving directories to the trash is not allowed");
    assertThat(source.getParent()).isDirectory();
  }

  @Test
  void trashFileFailsAndKeepsFileWhenTimeIsNotSet() throws Exception {
    final Path source = file("late/a.txt", "x");
    // Java stores no last-modified time after 2262, so this clock's time is not applied.
    final FileManagementService service = new FileManagementService(
        new StorageserverConfiguration(_root.toFile(), FILE_PERMISSIONS, "rwxr-x---"),
        Clock.fixed(Instant.parse("2300-01-01T00:00:00Z"), ZoneOffset.UTC));

    // The move must fail as a whole, leaving the source file with its content.
    assertThatThrownBy(() -> service.moveFileToTrash("late", "a.txt"))
        .isInstanceOf(FileManagementException.class);
    assertThat(source).hasContent("x");
  }

  @Test
  void deleteDirRemovesTree() throws Exception {
    file("tree/sub/a.txt", "x");

    assertThat(post("deleteDir", "basePath", "tree")).isEqualTo("ok");
    assertThat(_root.resolve("files/tree")).doesNotExist();
  }

  @Test
  void copyFileCreatesCopyAndRejectsMissingSource() throws Exception {
    final Path source = file("copy/a.txt", "copied");

    assertThat(post("copyFile", "src", "copy/a.txt", "dest", "copy/new/dir/b.txt")).isEqualTo("ok");
    final Path copy = _root.resolve("files/copy/new/dir/b.txt");
    assertThat(copy).hasContent("copied");
    assertThat(permissions(copy)).isEqualTo(FILE_PERMISSIONS);
    assertThat(source).exists();

    // The error message ends with the missing source path as the request gave it.
    assertThat(post("copyFile", "src", "copy/none.txt", "dest", "copy/c.txt"))
        .endsWith("copy/none.txt does not exist or is not a regular file");
  }

  @Test
  void moveFileMovesFile() throws Exception {
    final Path source = file("move/a.txt", "moved");

    assertThat(post("moveFile", "src", "move/a.txt", "dest", "move/to/b.txt")).isEqualTo("ok");
    assertThat(source).doesNotExist();
    assertThat(_root.resolve("files/move/to/b.txt")).hasContent("moved");
  }

  @Test
  void pathOutsideFilesDirectoryIsRejected() throws Exception {
    final Path outside = Files.createDirectories(_root.resolve("outside"));

    // ../outside resolves from files to root/outside, which must be refused and left untouched.
    assertThat(post("deleteDir", "basePath", "../outside")).contains("is outside of");
    assertThat(outside).isDirectory();
  }

  @Test
  void imagesGetCacheControlByKind() {
    // 604800 seconds is seven days for ordinary images; the logo folder and default.png get 3600
    // seconds, one hour, and paths outside images get no Cache-Control header.
    assertThat(cacheControl("/images/photo.png")).startsWith("max-age=604800,");
    assertThat(cacheControl("/images/customAppSwitcherLogo/logo.png")).startsWith("max-age=3600,");
    assertThat(cacheControl("/images/default.png")).startsWith("max-age=3600,");
    assertThat(cacheControl("/docs/default.png")).isNull();
  }

  private String cacheControl(final String uri) {
    // Returns null when the response carries no Cache-Control header, which the docs case relies
    // on.
    return _rest.getForEntity(uri, String.class).getHeaders().getCacheControl();
  }
}
