/*
 * Recording and playing flags, both starting false, with a value and a category string.
 */
package app.audio.model;

public class StateFlags {
    public boolean recording=false;
    public boolean playing=false;
    public String value;
    public String category;
}
