/*
 * One filter condition with a fixed id and title and a selected flag that changes in place;
 * FilterSelection sends only the ids whose flag is set.
 */
package model;

/**
 * A yes-or-no condition of the list filter, such as "with photo".
 */
public class FilterOption {
    private final String id;
    private final String title;
    private boolean selected;

    public FilterOption(String id, String title, boolean selected) {
        this.id = id;
        this.title = title;
        this.selected = selected;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * The object is shared through FilterSelection's live list, so toggling it here changes what
     * toJson sends.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
