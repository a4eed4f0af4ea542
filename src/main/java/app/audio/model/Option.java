/*
 * Key, value and label for one selectable option, with a second integer value and an enabled flag.
 */
package app.audio.model;

public class Option {
    public String key;
    public String value;
    public String label;
    public int value2;
    public boolean enabled;
}
