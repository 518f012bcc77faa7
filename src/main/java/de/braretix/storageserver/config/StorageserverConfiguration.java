/*
 * Binds the properties under the storageserver prefix, through the constructor, into an immutable
 * holder. It holds the storage root and the file and directory permission strings.
 */
package de.braretix.storageserver.config;

import java.io.File;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("storageserver")
@ParametersAreNonnullByDefault
public class StorageserverConfiguration {
  private final File _rootPath;
  private final String _filePermissions;
  private final String _directoryPermissions;

  /**
   * Spring binds by constructor because there are no setters. The permission strings are kept as
   * raw text here, and parsing them is left to the code that reads them.
   */
  public StorageserverConfiguration(final File rootPath,
                                    final String filePermissions,
                                    final String directoryPermissions) {
    _rootPath = rootPath;
    _filePermissions = filePermissions;
    _directoryPermissions = directoryPermissions;
  }

  @Nonnull
  public File getRootPath() {
    return _rootPath;
  }

  @Nonnull
  public String getFilePermissions() {
    return _filePermissions;
  }

  @Nonnull
  public String getDirectoryPermissions() {
    return _directoryPermissions;
  }

}
