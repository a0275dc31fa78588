/*
 * Numeric error codes reported to AuthService listeners; values are compared with the server's
 * JSON "code" field.
 */
package com.dordenix.aether.plugin.auth;

public class AuthErrorCodes {

  public static final long
    JSON_PARSE_ERROR = 100001,
    PROTOCOL_ERROR = 1000002,
    NETWORK_ERROR = 1000003,
    APP_NOTFOUND = 200002,
    CLIENT_EXISTS = 200003,
    CLIENT_NOTFOUND = 200004,
    SIGNATURE_MISMATCH = 200005,
    ACCOUNT_NOTFOUND = 200007,
    AUTHENTICATION_INVALID = 200008;

}
