package unnamed;

/** A piece of display text. */
public final class Text {
    public final String value;

    public Text(String value) {
        this.value = value;
    }

    public String toString() {
        return value;
    }
}
