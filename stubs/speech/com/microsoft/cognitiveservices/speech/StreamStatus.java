/*
 * Stand-in for the Azure speech SDK and its cloud service (not reachable here): see
 * stubs/speech/README.md for what it computes.
 */
package com.microsoft.cognitiveservices.speech;

public enum StreamStatus {
  Unknown, NoData, PartialData, AllData, Canceled
}
