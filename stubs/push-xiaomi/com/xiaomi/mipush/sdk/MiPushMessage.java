/*
 * Stand-in for Xiaomi MiPush (a cloud service, not served): a push message; it travels in an
 * Intent's extras under "key_message".
 */
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class MiPushMessage implements Serializable {
  private String content;
  private String topic;
  private String alias;
  private String userAccount;
  private HashMap<String, String> extra = new HashMap<>();

  public String getContent() {
    return content;
  }

  public void setContent(String content) {
    this.content = content;
  }

  public String getTopic() {
    return topic;
  }

  public String getAlias() {
    return alias;
  }

  public String getUserAccount() {
    return userAccount;
  }

  public Map<String, String> getExtra() {
    return extra;
  }

  public void setExtra(Map<String, String> extra) {
    this.extra = new HashMap<>(extra);
  }
}
