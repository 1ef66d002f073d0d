package com.ez.internal.utils;

import org.eclipse.core.runtime.IStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the client's message display: the client shows the status to the user, this writes
 * it to the log at the status's severity.
 */
public class LogUtil {
  private static final Logger L = LoggerFactory.getLogger(LogUtil.class);

  public static void displayErrorMessage(IStatus status, boolean block) {
    if (status.getSeverity() == IStatus.ERROR) {
      L.error("{}: {}", status.getPlugin(), status.getMessage());
    } else if (status.getSeverity() == IStatus.WARNING) {
      L.warn("{}: {}", status.getPlugin(), status.getMessage());
    } else {
      L.info("{}: {}", status.getPlugin(), status.getMessage());
    }
  }
}
