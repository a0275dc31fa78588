package com.dordenix.aether.plugin.auth;

/**
 * A service granted by an authentication, with the URL where it is reached.
 */
public class AetherServiceInfo {

  private final String mName;
  private final String mUrl;

  public AetherServiceInfo(String name, String url) {
    mName = name;
    mUrl = url;
  }

  public String getName() {
    return mName;
  }

  public String getUrl() {
    return mUrl;
  }
}
