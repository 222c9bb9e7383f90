/*
 * Pairs one filter string with a tick state that starts false; callers change märgitud directly.
 */
package kma.tellikma.data;

/**
 * A selectable filter value, unticked on creation.
 */
public class DunaamilineFilter {
    public boolean märgitud;
    public String filter;

    public DunaamilineFilter(String filter) {
        this.märgitud = false;
        this.filter = filter;
    }
}
