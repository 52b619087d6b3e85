package com.evvirex.sdk.http;

/**
 * Represents the status of the result of an activity. The status consists of a code and some details.
 */
public final class ResultStatus {
  static {
    new ResultStatus(0, "OK");
  }

  private String details;

  /**
   * Always held as text, so numeric codes and exception class names share one field.
   */
  private String code;

  /**
   * Creates a new status instance with the given integer code and string based details
   * @param code Integer code to be used
   * @param details String details to be used.
   */
  private ResultStatus(int code, String details) {
    this.code = Integer.toString(code);
    this.details = details;
  }

  /**
   * Creates a status with the given code and details
   */
  private ResultStatus(String code, String details) {
    this.code = code;
    this.details = details;
  }

  /**
   * Generates a status instance based on an exception instance. The status' code will be the exception's class name
   * and the details will be the exceptions message.
   * @param t Throwable to be used as the generation source
   * @return A status instance representing the exception instance.
   */
  public static ResultStatus fromThrowable(Throwable t) {
    // The code is the fully qualified class name, e.g. "java.net.SocketTimeoutException". Details
    // may be null when the exception has no message.
    return new ResultStatus(t.getClass().getName(), t.getMessage());
  }

  /**
   * Gets the code in string format
   *@return Status code
   */
  public final String getCode() {
    return code;
  }

  /**
   * Gets the details, for a thrown failure the exception's message
   * @return Status details
   */
  public final String getDescription() {
    return details;
  }

  /**
   * Returns the status as a string in the format: "code=CODE details=DETAILS"
   */
  @Override
  public final String toString() {
    // Example: "code=0 details=OK"; a missing message prints as "details=null".
    return String.format("code=%s details=%s", code, details);
  }
}
