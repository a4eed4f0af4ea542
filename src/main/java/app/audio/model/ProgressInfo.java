package app.audio.model;

/**
 * Plain holder; all fields null or zero until set.
 */
public class ProgressInfo {
    public int current;
    public int total;
    public int percent;
    public String status;
    public String stage;
    public String message;
    public int errorCode;
}
