package ca.talmetia.simons.model;

import java.util.List;

/**
 * The signed-in user as WebViewController parses it from the user info reply. The app reads back
 * only the gender universe, the universe list and the wide eyes instructions flag, so only those
 * are kept.
 */
public class User {

    private List<String> m_ListUniverses;
    private String       m_sGenderUniverse;
    private boolean      m_bWideEyesInstructions;

    public User(String p_sFirstName, String p_sLastName, String p_sEmail, String p_sLanguage,
                String p_sTitle, boolean p_bIsLoyaltyMember, String p_sGender,
                List<String> p_ListUniverses, String p_sGenderUniverse,
                boolean p_bPurchasedHomeProducts, boolean p_bWideEyesInstructions) {

        m_ListUniverses = p_ListUniverses;
        m_sGenderUniverse = p_sGenderUniverse;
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
