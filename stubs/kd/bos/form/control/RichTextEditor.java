// Stand-in for the host platform: a rich-text editor control; no client fills it here, so its text is null.
package kd.bos.form.control;

public class RichTextEditor extends Control {
    public RichTextEditor(String key) {
        super(key);
    }

    public String getText() {
        return null;
    }
}
