package ca.talmetia.simons.model;

import java.util.List;

/**
 * The signed-in user as WebViewController parses it from the user info reply. Only the gender
 * universe, the universe list and the wide eyes instructions flag are read back by the app.
 */
public class User {

    private String       m_sFirstName;
    private String       m_sLastName;
    private String       m_sEmail;
    private String       m_sLanguage;
    private String       m_sTitle;
    private boolean      m_bIsLoyaltyMember;
    private String       m_sGender;
    private List<String> m_ListUniverses;
    private String       m_sGenderUniverse;
    private boolean      m_bPurchasedHomeProducts;
    private boolean      m_bWideEyesInstructions;

    public User(String p_sFirstName, String p_sLastName, String p_sEmail, String p_sLanguage,
                String p_sTitle, boolean p_bIsLoyaltyMember, String p_sGender,
                List<String> p_ListUniverses, String p_sGenderUniverse,
                boolean p_bPurchasedHomeProducts, boolean p_bWideEyesInstructions) {

        m_sFirstName = p_sFirstName;
        m_sLastName = p_sLastName;
        m_sEmail = p_sEmail;
        m_sLanguage = p_sLanguage;
        m_sTitle = p_sTitle;
        m_bIsLoyaltyMember = p_bIsLoyaltyMember;
        m_sGender = p_sGender;
        m_ListUniverses = p_ListUniverses;
        m_sGenderUniverse = p_sGenderUniverse;
        m_bPurchasedHomeProducts = p_bPurchasedHomeProducts;
        m_bWideEyesInstructions = p_bWideEyesInstructions;
    }

    /**
     * The gender of the dashboard preferences ("m", "male", "f", ...), which picks the lookbook
     * section.
     */
    public String getGenderUniverse() {

        return m_sGenderUniverse;
    }

    /**
     * Universe codes in the user's order of preference.
     */
    public List<String> getListUniverses() {

        return m_ListUniverses;
    }

    /**
     * True while the wide eyes page should first show its instructions.
     */
    public boolean hasWideEyesInstructions() {

        return m_bWideEyesInstructions;
    }

    public void disableWideEyesInstructions() {

        m_bWideEyesInstructions = false;
    }
}
