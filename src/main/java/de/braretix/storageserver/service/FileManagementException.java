/*
 * Unchecked exception for file-management failures. Its four constructors pass the message, the
 * cause and the suppression and stack-trace flags straight to RuntimeException, so callers need
 * not declare it.
 */
package de.braretix.storageserver.service;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class FileManagementException extends RuntimeException {
  /**
   * A fixed serial version keeps serialized instances compatible as long as the class shape stays
   * the same.
   */
  private static final long serialVersionUID = 1L;

  public FileManagementException(final String message) {
    super(message);
  }

  public FileManagementException(final Throwable cause) {
    super(cause);
  }

  public FileManagementException(final String message, final Throwable cause) {
    super(message, cause);
  }

  public FileManagementException(final String message,
                                 final Throwable cause,
                                 final boolean enableSuppression,
                                 final boolean writableStackTrace) {
    super(message, cause, enableSuppression, writableStackTrace);
  }
}
