package app.wifi.qr;

/**
 * The fields of a WIFI: payload as ResultActivity parses them.
 */
public class WifiPayload {
    public String ssid;
    public String security;
    public String password;
    /** The SSID is written as the hex form of its Base64 encoding. */
    public boolean encoded;
    public boolean hidden;
    public boolean hidePassword;
}
