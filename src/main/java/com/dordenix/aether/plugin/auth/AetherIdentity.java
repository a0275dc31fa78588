package com.dordenix.aether.plugin.auth;

/**
 * An identity to authenticate with: its type, its id (a UID, a user name or a Facebook user id)
 * and its secret (a password or a Facebook token), if the type has one.
 */
public class AetherIdentity {

  private final AetherIdentityType mType;
  private final String mId;
  private final String mToken;

  public AetherIdentity(AetherIdentityType type, String id, String token) {
    mType = type;
    mId = id;
    mToken = token;
  }

  public AetherIdentityType getType() {
    return mType;
  }

  public String getId() {
    return mId;
  }

  public String getToken() {
    return mToken;
  }
}
