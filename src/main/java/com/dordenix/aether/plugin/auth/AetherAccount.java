package com.dordenix.aether.plugin.auth;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class represents the account information for the current user.
 *
 */
public class AetherAccount {

  private String mUID;
  private AetherToken mToken;
  private List<AetherIdentity> mIdentities;

  /**
   * Returns the Aether UID of the user.
   * @return Aether UID.
   */
  public String getUID() {
    return mUID;
  }

  /**
   * Sets the Aether UID for the user.
   * @param uid Aether UID
   */
  public void setUID(String uid) {
    this.mUID = uid;
  }


  /**
   * Returns the current token for this login session, if logged in. Use isLoggedIn() to see.
   * @return
   */
  public AetherToken getToken() {
    return mToken;
  }

  /**
   * Sets the Token object. Used internally by the Auth Plugin when supplying user auth.
   * @param tk Token object
   */
  public void setToken(AetherToken tk) {
    this.mToken = tk;
  }

  /**
   * Checks if the user is consider logged in.
   * @return
   */
  public Boolean isLoggedIn() {
    return mToken != null && !mToken.isExpired();
  }

  /**
   * Adds a user identity
   * @param ident
   */
  public void addIdentity(AetherIdentity ident) {
    if (mIdentities == null) {
      mIdentities = new ArrayList<>();
    }
    mIdentities.add(ident);
  }


  /**
   * List of current identities that have been added to the user.
   * @return
   */
  public List<AetherIdentity> getIdentities() {
    return mIdentities != null ? Collections.unmodifiableList(mIdentities) : Collections.<AetherIdentity>emptyList();
  }

}
