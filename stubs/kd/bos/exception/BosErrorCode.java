// Stand-in for the host platform: its common error codes.
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode paramError = new ErrorCode("%s");
}
