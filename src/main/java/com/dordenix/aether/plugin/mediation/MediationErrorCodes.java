/*
 * Numeric mediation error codes for a declined request and for no ad fill.
 */
package com.dordenix.aether.plugin.mediation;

public class MediationErrorCodes {
    public static final long USER_DECLINED = 300001;
    public static final long NO_FILL = 300002;
}
