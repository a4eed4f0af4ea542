/*
 * Progress snapshot: current out of total with a percent, stage, status and message text, an error
 * code, and the id, name, file and media type of the tracked item.
 */
package app.audio.model;

public class ProgressInfo {
    public int current;
    public int total;
    public int percent;
    public String status;
    public String stage;
    public String message;
    public int errorCode;
    public int id;
    public String name;
    public String fileName;
    public String fileUrl;
    public int mediaType;
    public int part;
    public int userType;
}
