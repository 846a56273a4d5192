package unnamed;

/** Text built up for drawing or for a message argument. */
public final class TextBuffer {
    public final StringBuffer text = new StringBuffer();

    public String toString() {
        return text.toString();
    }
}
