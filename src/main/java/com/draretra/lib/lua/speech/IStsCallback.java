package com.draretra.lib.lua.speech;

import org.json.JSONObject;

/**
 * Gives a speech task its STS credentials: {"token": …, "region": …}.
 */
public interface IStsCallback {
  JSONObject onStsGot();
}
