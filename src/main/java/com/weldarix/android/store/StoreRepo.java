package com.weldarix.android.store;

import com.weldarix.android.app.App;
import com.weldarix.android.entity.repo.Beacon;
import com.weldarix.android.entity.repo.Floor;
import com.weldarix.android.entity.repo.Path;
import com.weldarix.android.entity.repo.Space;
import com.weldarix.android.entity.repo.Store;
import com.weldarix.android.entity.repo.Wifi;
import com.weldarix.android.location.BeaconProximityId;
import com.weldarix.android.locator.wifi.WifiScanResult;
import com.weldarix.android.settings.Settings;
import com.weldarix.android.space.SpaceLocale;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Everything the SDK knows of one store, as the server sends it: its floors, spaces, paths,
 * beacons and Wi-Fi access points, the spaces' texts per language (keyed by language code) and,
 * when the store has its own, its settings.
 */
public class StoreRepo {
    public Store store;
    public List<Floor> floors;
    public List<Space> spaces;
    public List<Path> paths;
    public List<Beacon> beacons;
    public List<Wifi> wifis;
    public Map<String, List<SpaceLocale>> spaceLocales;
    public Settings settings;

    public StoreRepo() {
    }

    public Floor getFloorById(long id) {
        if (floors != null)
            for (Floor f : floors)
                if (f.id == id)
                    return f;
        return null;
    }

    public Floor getFloorByName(String name) {
        if (floors != null)
            for (Floor f : floors)
                if (name.equalsIgnoreCase(f.name))
                    return f;
        return null;
    }

    public Floor getFloorByNumber(int number) {
        if (floors != null)
            for (Floor f : floors)
                if (f.number == number)
                    return f;
        return null;
    }

    public Space getSpaceById(long id) {
        if (spaces != null)
            for (Space s : spaces)
                if (s.id == id)
                    return s;
        return null;
    }

    /**
     * The space with exactly this name, in the default or the app's language.
     */
    public Space getSpaceByName(String name) {
        if (spaces != null)
            for (Space s : spaces)
                if (name.equals(s.name) || name.equals(s.displayName))
                    return s;
        return null;
    }

    /**
     * The first space whose name, name in the app's language or external id matches, ignoring case.
     */
    public Space findSpaceByName(String name) {
        return findSpaceByName(name, 0);
    }

    /**
     * As findSpaceByName(String), on the given floor only (any floor when floorId is 0).
     */
    public Space findSpaceByName(String name, long floorId) {
        if (spaces != null)
            for (Space s : spaces)
                if ((floorId == 0 || s.floorId == floorId)
                        && (name.equalsIgnoreCase(s.name) || name.equalsIgnoreCase(s.displayName) || name.equalsIgnoreCase(s.extId)))
                    return s;
        return null;
    }

    public Path getPathById(long id) {
        if (paths != null)
            for (Path p : paths)
                if (p.id == id)
                    return p;
        return null;
    }

    public Beacon getBeacon(BeaconProximityId id) {
        if (beacons != null)
            for (Beacon b : beacons)
                if (b.major == id.major && b.minor == id.minor && b.uuid.equalsIgnoreCase(id.uuid))
                    return b;
        return null;
    }

    /**
     * The access point with this BSSID; colons, dashes and case are ignored.
     */
    public Wifi getWifi(String bssid) {
        if (wifis != null) {
            String key = WifiScanResult.normalizeBssid(bssid);
            for (Wifi w : wifis)
                if (key.equals(WifiScanResult.normalizeBssid(w.bssid)))
                    return w;
        }
        return null;
    }

    /**
     * Sets the spaces' display name, type and description to the texts of the app's language,
     * falling back to the default ones.
     */
    public void updateLocale() {
        Locale locale = App.sharedInstance().getSysLocale();
        List<SpaceLocale> texts = (spaceLocales == null || locale == null) ? null : spaceLocales.get(locale.getLanguage());
        if (spaces == null)
            return;
        for (Space s : spaces) {
            SpaceLocale l = null;
            if (texts != null)
                for (SpaceLocale t : texts)
                    if (t.spaceId == s.id) {
                        l = t;
                        break;
                    }
            s.displayName = l != null && l.displayName != null ? l.displayName : s.name;
            s.displayType = l != null && l.displayType != null ? l.displayType : s.type;
            s.displayDescription = l != null && l.description != null ? l.description : s.description;
        }
    }

    @Override
    public String toString() {
        return "StoreRepo [store=" + store + "]";
    }
}
