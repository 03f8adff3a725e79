package ca.talmetia.simons.view.SetsViews;

import android.content.Context;

import ca.talmetia.simons.R;

/**
 * What the dashboard and the recent scans show of one item: a product (its id, brand, prices and
 * picture) or a lookbook picture with its link. The display texts are made from the app's
 * resources when the item is built.
 */
public class ScrollSetsItem {

    private String  m_sId;
    private String  m_sFinalSku;
    private String  m_sBrand;
    private String  m_sLink;
    private String  m_sImageURL;
    private boolean m_bWebOnly;
    private String  m_sDisplayPrice;
    private String  m_sColors;

    /**
     * The price shown is the price, else the starting price; a sale price (else a starting sale
     * price) that differs from it follows after "~", as in "$50.00 ~$30.00".
     */
    public ScrollSetsItem(Context p_Context, String p_sId, String p_sFinalSku, String p_sBrand,
                          String p_sPrice, String p_sSalePrice, String p_sStartingPrice,
                          String p_sStartingSalePrice, String p_sNumOfColors, String p_sLink,
                          String p_sImageURL, boolean p_bWebOnly) {

        m_sId = p_sId;
        m_sFinalSku = p_sFinalSku;
        m_sBrand = p_sBrand;
        m_sLink = p_sLink;
        m_sImageURL = p_sImageURL;
        m_bWebOnly = p_bWebOnly;

        String sPrice = isSet(p_sPrice) ? p_sPrice : p_sStartingPrice;
        String sSalePrice = isSet(p_sSalePrice) ? p_sSalePrice : p_sStartingSalePrice;

        m_sDisplayPrice = "";
        if (isSet(sPrice)) {
            m_sDisplayPrice = p_Context.getString(R.string.txt_price, sPrice);
            if (isSet(sSalePrice) && !sSalePrice.equals(sPrice)) {
                m_sDisplayPrice += " ~" + p_Context.getString(R.string.txt_price, sSalePrice);
            }
        }

        int nColors = 0;
        try {
            nColors = Integer.parseInt(p_sNumOfColors);
        } catch (NumberFormatException e) {
            nColors = 0;
        }
        m_sColors = nColors > 0 ?
                p_Context.getResources().getQuantityString(R.plurals.txt_colors, nColors, nColors) : "";
    }

    private static boolean isSet(String p_sValue) {

        return p_sValue != null && !p_sValue.isEmpty() && !p_sValue.equals("null");
    }

    /**
     * The barcode for a scanned item, the product id for a dashboard item, "" for a lookbook one.
     */
    public String getId() {
        return m_sId;
    }

    /**
     * The product page's id: the fetched id of a scanned item, else its id.
     */
    public String getProductId() {
        return m_sFinalSku.isEmpty() ? m_sId : m_sFinalSku;
    }

    public String getBrand() {
        return m_sBrand;
    }

    public String getDisplayPrice() {
        return m_sDisplayPrice;
    }

    public String getColors() {
        return m_sColors;
    }

    public String getLink() {
        return m_sLink;
    }

    public String getImageURL() {
        return m_sImageURL;
    }

    public boolean isWebOnly() {
        return m_bWebOnly;
    }
}
