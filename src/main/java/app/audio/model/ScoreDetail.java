/*
 * Score breakdown stored as strings, all starting empty: accuracy, pronunciation, integrity,
 * fluency, stress, intonation and total.
 */
package app.audio.model;

public class ScoreDetail {
    public String accuracy      = "";
    public String pronunciation = "";
    public String integrity     = "";
    public String fluency       = "";
    public String stress        = "";
    public String intonation    = "";
    public String total         = "";
}
