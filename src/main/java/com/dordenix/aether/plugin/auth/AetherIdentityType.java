package com.dordenix.aether.plugin.auth;

/**
 * This is the list of identity types supported by the Aether Athenticate process.
 */
public enum AetherIdentityType {
  /**
   * Master identity uses a UID as its unique identifier.
   */
  MASTER,
  /**
   * An Aether-specific username/password identity.
   */
  USERPW,
  /**
   * A service-specific username/password identity
   */
  SERVICE,
  /**
   * Facebook Token
   */
  FACEBOOK
}
