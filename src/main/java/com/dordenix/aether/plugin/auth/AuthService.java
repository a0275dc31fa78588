package com.dordenix.aether.plugin.auth;

import com.dordenix.aether.core.AetherServicePlugin;

/**
 * Aether Authentication Service
 */
public interface AuthService extends AetherServicePlugin {

  /**
   * Service plugin ID
   */
  public static final String ID = "auth";

  /**
   * Event Listener.
   */
  public interface Listener {
    /**
     * User has been authenticated.
     * @param account Account information
     */
    void onAuthenticated(AetherAccount account);

    /**
     * User has been re-authenticated after their original authentication expired.
     *
     * @param account Account information.
     */
    void onAuthenticationRenewed(AetherAccount account);

    /**
     * Authentication failed.
     * @param errorCode the Aether error code.
     * @param message Optional message.
     */
    void onAuthenticationFailed(int statusCode, long errorCode, String refId, String message);
  }

  /**
   * Authenticate the user.
   * @param apiKey Public API key.
   * @param secret Secret used to digitally sign the authentication request.
   * @param svc List of service IDs to login.
   * @param identity An explicit identity to use. Lookup cache will be avoided when this is present.
   */
  public void authenticate(String apiKey, String secret, String[] svc, AetherIdentity identity);

  /**
   * Returns the current Aether Account. This data will only be populated after authentication.
   * @return Account result.
   */
  public AetherAccount getAccount();

  /**
   * Registers an authentication event listener. The listener will receive a fired authentication event once
   * the SDK has authenticated their account with the Aether platform.
   * @param listener Listener.
   */
  public void registerListener(Listener listener);

  /**
   * Remove an authentication event listener.
   * @param listener
   */
  public void removeListener(Listener listener);

  /**
   * Removes all authentication event listeners.
   */
  public void clearListeners();

  /**
   * Override the default Aether endpoint.
   * @param url URL path excluding the trailing "/"
   */
  public void overrideEndpoint(String url);

}
