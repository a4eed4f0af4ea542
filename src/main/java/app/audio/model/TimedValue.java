package app.audio.model;

/**
 * start and end are doubles, both zero by default.
 */
public class TimedValue {
    public String text;
    public double start;
    public double end;
    public String tag;
    public int index;
    public String label;
    public boolean active;
}
