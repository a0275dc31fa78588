package com.dordenix.aether.plugin.auth;

/**
 * The identity of an Aether account, known by its UID.
 */
public class MasterIdentity extends AetherIdentity {

  public MasterIdentity(String uid) {
    super(AetherIdentityType.MASTER, uid, null);
  }
}
