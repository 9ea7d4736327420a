// Stand-in for the web view plugin internals this code touches
package J2;

public enum P_2 {
    DATE_INVALID,
    EXPIRED,
    ID_MISMATCH,
    INVALID,
    NOT_YET_VALID,
    UNTRUSTED,
    UNKNOWN
}
