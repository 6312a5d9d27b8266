/*
 * Mutable static settings; VoiceHelper reads SERVER on each account or call request.
 */
package me.weiwei.voip;

public final class VoipConfig {
    public static String SERVER = "voip.example";
    public static String USER_NAME = "";
    public static String PASSWORD = "";
}
