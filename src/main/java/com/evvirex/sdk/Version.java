/*
 * Holds the SDK version label as one public string constant.
 */
package com.evvirex.sdk;

public class Version {

    public static final String VERSION = "Android SDK 9.2.1 Build# 24";
}
