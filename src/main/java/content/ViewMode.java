/*
 * Chooses which catalog map CategoryCatalog looks ids up in.
 */
package content;

/**
 * The level of the category catalog looked at: LIST for the sections, DETAIL for their entries.
 */
public enum ViewMode {
    LIST, DETAIL
}
