package com.solnorel.application.longcube.diff;

/*
 * Exception thrown when a file has too many lines
 */
public class TooManyLinesException extends Exception {
  /**
   * The count is stored but not used in toString().
   */
  int lineCount = 0;

  public TooManyLinesException(int lc) {
    lineCount = lc;
  }

  public String toString() {
    return Messages.getMessage("TooManyLinesException_colon__There_are_too_many_lines_in_file_");
  }
}
