/*
 * One styled text item with label, type, id, name, link, style, color, hint, note, pinyin and a
 * start and end range.
 */
package app.audio.model;

public class TextItem {
    public String text;
    public String label;
    public String type;
    public String id;
    public String name;
    public String link;
    public String style;
    public String color;
    public String hint;
    public String note;
    public int start;
    public int end;
    public String pinyin;
}
