/*
 * A plain stand-in for the host player app's tab list and tab bar, which TabbedView keeps in its
 * fields a and b, written for this project; the stand-in keeps both in one object. The module
 * reaches it only through those fields, so its own name is not known.
 */
import java.util.ArrayList;
import java.util.List;

public final class Tabs {
    private final List<Tab> tabs = new ArrayList<>();

    public void add(Tab tab) {
        tabs.add(tab);
    }

    /** The tab hosts, in order. */
    public List<Tab> c() {
        return tabs;
    }

    /** The number of tab views. */
    public int b() {
        return tabs.size();
    }

    /** The tab view at index. */
    public Tab c(int index) {
        return tabs.get(index);
    }
}
