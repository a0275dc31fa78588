package com.dordenix.aether.plugin.mediation;

/**
 * Details of a mediation failure: the HTTP status (0 when none), the Aether error code, the
 * server's reference id and a message.
 */
public class MediationError {
    private final int mStatus;
    private final long mCode;
    private final String mRefId;
    private final String mMsg;

    public MediationError(int status, long code, String refId, String msg) {
        mStatus = status;
        mCode = code;
        mRefId = refId;
        mMsg = msg;
    }

    public int getStatus() { return mStatus; }

    public long getCode() { return mCode; }

    public String getRefId() { return mRefId; }

    public String getMsg() { return mMsg; }

    @Override
    public String toString() {
        return "MediationError{status=" + mStatus + ", code=" + mCode + ", refId='" + mRefId + "', msg='" + mMsg + "'}";
    }
}
