package de.braretix.storageserver.controller;

import de.braretix.storageserver.service.FileManagementException;
import de.braretix.storageserver.service.FileManagementService;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * A REST API for file management operations.
 * Can be used to upload and delete files from the server's filesystem.
 */
@RestController
@ParametersAreNonnullByDefault
@RequestMapping("/fileManagementServices")
public class FileManagementController {

  private static final String OK = "ok";
  private static final Logger LOG =
          LoggerFactory.getLogger(FileManagementController.class);

  private final FileManagementService _fileManagementService;

  @Autowired
  public FileManagementController(final FileManagementService fileManagementService) {
    _fileManagementService = fileManagementService;
  }

  /**
   * Saves a file to the filesystem via a multipart POST call. The file name has to be passed in
   * the Content-Disposition header.
   *
   * @param basePath   - The path of the directory that will contain the saved file. This string
   *                   denotes the path that the file will have AFTER it has been saved (relative to
   *                   the root path).
   * @param fileStream - The part representing the file in this multipart request.
   * @return {@code "ok"} if successful, an exception message otherwise
   */
  @Nonnull
  @PostMapping(params = "action=saveFile")
  public String saveFile(@RequestPart("basePath") final String basePath,
                         @RequestPart("fileStream") final MultipartFile fileStream)
          throws IOException {
    // The name comes from the multipart part's Content-Disposition header and may hold path
    // segments; the check below guards against those.
    final String filename = fileStream.getOriginalFilename();
    if (filename == null) {
      throw new FileManagementException("No file name specified.");
    }
    // Creates basePath under the files directory first, so the upload never fails for a missing
    // parent.
    final File targetDir = _fileManagementService.ensureDirectory(basePath);

    // A file name of "../x" would resolve outside targetDir; comparing normalized paths rejects it
    // before anything is written.
    final File targetFile = new File(targetDir, filename);
    // Reject file names that would leave the target directory.
    if (!targetFile.toPath().normalize().startsWith(targetDir.toPath().normalize())) {
      throw new FileManagementException("Invalid file name " + filename);
    }
    // Overwrites an existing file of the same name.
    fileStream.transferTo(targetFile);
    // The file is already saved at this point, so a permission failure only leaves it with default
    // permissions.
    try {
      _fileManagementService.ensureFilePermissions(targetFile);
    } catch (IOException e) {
      // Log any failures but do not make them fatal.
      LOG.error("Error setting file permissions", e);
    }
    return OK;
  }

  /**
   * Deletes a file in the filesystem.
   *
   * @param basePath - The path of the directory that contains the file to be deleted. It is
   *                 interpreted as relative to the root path.
   * @param filename - The filename of the file to be deleted.
   * @return {@code "ok"} if successful, an exception message otherwise
   */
  @Nonnull
  @PostMapping(params = "action=deleteFile")
  public String deleteFile(@RequestParam("basePath") final String basePath,
                           @RequestParam("filename") final String filename) throws IOException {
    // A missing file or a non-regular file is ignored silently and still answers "ok".
    _fileManagementService.deleteFile(basePath, filename);
    return OK;
  }

  /**
   * Moves a file into the recycle bin.
   *
   * @param basePath - The path of the directory that contains the file to be deleted. It is
   *                 interpreted as relative to the root path.
   * @param filename - The filename of the file to be moved.
   * @return {@code "ok"} if successful, an exception message otherwise
   * @throws FileManagementException if the specified file is a directory or could not be moved.
   */
  @Nonnull
  @PostMapping(params = "action=trashFile")
  public String trashFile(@RequestParam("basePath") final String basePath,
                          @RequestParam("filename") final String filename)
          throws IOException {
    // A directory throws; a missing file is ignored and answers "ok".
    _fileManagementService.moveFileToTrash(basePath, filename);
    return OK;
  }


  /**
   * Deletes a directory in the filesystem.
   *
   * @param basePath - The path of the directory to be deleted. It is interpreted as relative to
   *                 the root path.
   * @return {@code "ok"} if successful, an exception message otherwise
   */
  @Nonnull
  @PostMapping(params = "action=deleteDir")
  public String deleteDir(@RequestParam("basePath") final String basePath)
          throws IOException {
    // Recursive; a non-existent directory is ignored.
    _fileManagementService.deleteDirectory(basePath);
    return OK;
  }

  /**
   * Copies a file in the filesystem.
   *
   * @param srcPath  - The path of the source file.
   * @param destPath - The path of the target file.
   * @return {@code "ok"} if successful, an exception message otherwise
   */
  @Nonnull
  @PostMapping(params = "action=copyFile")
  public String copyFile(@RequestParam("src") final String srcPath,
                         @RequestParam("dest") final String destPath) throws IOException {
    // src and dest are both relative to the files directory; dest is overwritten if it exists.
    _fileManagementService.copyFile(srcPath, destPath);
    return OK;
  }

  /**
   * Moves a file within the filesystem.
   *
   * @param srcPath  - The path of the source file.
   * @param destPath - The path of the target file.
   * @return {@code "ok"} if successful, an exception message otherwise
   */
  @Nonnull
  @PostMapping(params = "action=moveFile")
  public String moveFile(@RequestParam("src") final String srcPath,
                         @RequestParam("dest") final String destPath) throws IOException {
    // Same path rules as copyFile; an existing dest is replaced.
    _fileManagementService.moveFile(srcPath, destPath);
    return OK;
  }

  /**
   * Errors are returned as the response body with the default status, so clients must compare the
   * body to "ok" rather than rely on the HTTP status.
   */
  @Nonnull
  @ExceptionHandler({IOException.class, FileManagementException.class})
  public String handleException(final HttpServletRequest request, final Exception e) {
    // The action parameter identifies which endpoint failed, because all endpoints share one path.
    LOG.error("Error handling action " + request.getParameter("action"), e);
    return e.getMessage();
  }
}
