/*
 * Holds one group's title and its list of ScrollSets rows. The constructor keeps the given list
 * itself, and getListScrollSets returns that same list, so any change through either reference is
 * shared.
 */
package ca.talmetia.simons.view.SetsViews;

import java.util.ArrayList;

/**
 * One titled group of rows on the home screen.
 */
public class DashboardGroup {

    private String               m_sName;
    private ArrayList<ScrollSets> m_ListScrollSets;

    public DashboardGroup(String p_sName, ArrayList<ScrollSets> p_ListScrollSets) {

        m_sName = p_sName;
        m_ListScrollSets = p_ListScrollSets;
    }

    public String getName() {

        return m_sName;
    }

    public ArrayList<ScrollSets> getListScrollSets() {

        return m_ListScrollSets;
    }
}
