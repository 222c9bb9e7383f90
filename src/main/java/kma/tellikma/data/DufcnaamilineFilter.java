package kma.tellikma.data;

/**
 * A selectable filter value, unticked on creation.
 */
public class DufcnaamilineFilter {
    public boolean märgitud;
    public String filter;

    public DufcnaamilineFilter(String filter) {
        this.märgitud = false;
        this.filter = filter;
    }
}
