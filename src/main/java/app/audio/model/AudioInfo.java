/*
 * Describes one audio file: its type, duration text, path and name, and whether it has been
 * converted, starting false.
 */
package app.audio.model;

public class AudioInfo {
    public String type;
    public String duration;
    public String filePath;
    public String fileName;
    public boolean converted = false;
}
