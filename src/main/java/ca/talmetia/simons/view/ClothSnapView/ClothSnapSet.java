/*
 * Holds up to three clothing items as parallel arrays, so index i of every array describes the
 * same item. The constructor keeps the caller's arrays as given, and each getter reads one array
 * at one index.
 */
package ca.talmetia.simons.view.ClothSnapView;

public class ClothSnapSet {

    String[]  m_sItemIds;
    String[]  m_sClothPrice;
    String[]  m_sClothType;
    String[]  m_sClothColor;
    String[]  m_sClothImage;
    boolean[] m_bWebOnly;
    String[]  m_sCategoryName;

    /**
     * The price, type and color arrays need three entries, with null marking an empty slot; the
     * other arrays need an entry for each filled slot.
     */
    public ClothSnapSet(String[] p_sItemIds, String[] p_sClothPrice, String[] p_sClothType,
                        String[] p_sClothColor, String[] p_sClothImage, boolean[] p_bWebOnly,
                        String[] p_sCategoryName) {

        m_sItemIds = p_sItemIds;
        m_sClothPrice = p_sClothPrice;
        m_sClothType = p_sClothType;
        m_sClothColor = p_sClothColor;
        m_sClothImage = p_sClothImage;
        m_bWebOnly = p_bWebOnly;
        m_sCategoryName = p_sCategoryName;
    }

    public String getItemIdAt(int p_nIndex) {

        return m_sItemIds[p_nIndex];
    }

    public String getClothPriceAt(int p_nIndex) {

        return m_sClothPrice[p_nIndex];
    }

    public String getClothTypeAt(int p_nIndex) {

        return m_sClothType[p_nIndex];
    }

    public String getClothColorAt(int p_nIndex) {

        return m_sClothColor[p_nIndex];
    }

    public String getClothImageAt(int p_nIndex) {

        return m_sClothImage[p_nIndex];
    }

    /**
     * In the adapter, false hides the second child of the slot's image group.
     */
    public boolean getWebOnlyAt(int p_nIndex) {

        return m_bWebOnly[p_nIndex];
    }

    public String getCategoryNameAt(int p_nIndex) {

        return m_sCategoryName[p_nIndex];
    }
}
