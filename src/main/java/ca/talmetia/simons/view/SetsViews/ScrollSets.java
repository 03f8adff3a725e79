package ca.talmetia.simons.view.SetsViews;

/**
 * One row of the dashboard: up to three items, a null slot ending the row.
 */
public class ScrollSets {

    private ScrollSetsItem[] m_Items;

    public ScrollSets(ScrollSetsItem[] p_Items) {

        m_Items = p_Items;
    }

    public ScrollSetsItem[] getItems() {

        return m_Items;
    }
}
