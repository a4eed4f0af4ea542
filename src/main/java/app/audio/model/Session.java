/*
 * Login session state: a state code, user name, token and session id.
 */
package app.audio.model;

public class Session {
    public int state;
    public String userName;
    public String token;
    public String sessionId;
}
