/*
 * Stand-in for Huawei HMS push (not served): a message as HmsMessageService receives it.
 */
package com.huawei.hms.push;

public class RemoteMessage {
}
