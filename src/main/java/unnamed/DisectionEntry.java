package unnamed;

/**
 * One part of a disected statement, shown by the ResultWindow.
 */
public final class DisectionEntry {

    public String title;
    public String text;

    public DisectionEntry(String title, String text) {
        this.title = title;
        this.text = text;
    }
}
