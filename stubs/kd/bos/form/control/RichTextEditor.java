// Stand-in for the host platform: a rich-text editor control holding the text its client filled in.
package kd.bos.form.control;

public class RichTextEditor extends Control {
    private String text;

    public RichTextEditor(String key) {
        super(key);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
