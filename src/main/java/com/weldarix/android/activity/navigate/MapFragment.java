/*
 * Shows a store's indoor map and decides where it opens, which space is selected, which marker is
 * shown and which route is drawn. The settings come from an app-link URI on the host activity's
 * intent or from the fragment's argument bundle. On each resume, initArguments copies those
 * settings into fields and builds a download token. refresh then gets the store repository, either
 * at once or through a download callback. computeStartingPosition picks a start for the current
 * Mode, sometimes after one user-location read. initAndStartMap creates or reuses the drawable
 * controller, applies selection, marker or route, and replaces the position controller.
 */
package com.weldarix.android.activity.navigate;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.weldarix.android.R;
import com.weldarix.android.entity.repo.Floor;
import com.weldarix.android.entity.repo.Space;
import com.weldarix.android.entity.repo.Store;
import com.weldarix.android.navigation.NavigationMarker;
import com.weldarix.android.navigation.NavigationPosition;
import com.weldarix.android.navigation.NavigationPositionOnetimeReaderWithResult;
import com.weldarix.android.navigation.NavigationPositionOnetimeResult;
import com.weldarix.android.navigation.NavigationRouteEndPoint;
import com.weldarix.android.navigation.route.RouteOptions;
import com.weldarix.android.settings.Settings;
import com.weldarix.android.store.StoreDownloadCallback;
import com.weldarix.android.store.StoreManager;
import com.weldarix.android.store.StoreRepo;
import com.weldarix.android.store.StoreRepoDownloadToken;
import com.weldarix.android.tracker.Tracker;
import com.weldarix.android.ui.UIUtils;
import com.weldarix.android.ui.nav.NavigationDrawableController;
import com.weldarix.android.ui.nav.NavigationPositionController;
import com.weldarix.android.utils.GeneralUtils;
import com.weldarix.android.utils.SystemUtils;

/**
 * Keeps the parsed settings in fields that lifecycle callbacks and public methods read and change
 * between map starts. The static builders write bundle keys under the same names that
 * initArguments reads.
 */
public class MapFragment extends Fragment {

    private static final String TAG = MapFragment.class.getSimpleName();

    /**
     * Null until the first initAndStartMap call, then reused. onResume uses null to decide between
     * starting the map through refresh and just resuming it.
     */
    private NavigationDrawableController drawableController;
    /**
     * Replaced on every initAndStartMap call and re-registered on each resume after the map
     * exists.
     */
    private NavigationPositionController positionController;

    /**
     * Built from storeId, storeName and storeRef on each initArguments call and handed to
     * UIUtils.refreshStoreRepo by refresh.
     */
    private StoreRepoDownloadToken downloadToken;
    /**
     * A value of zero or below is treated as unset. When the repository is already available,
     * initArguments replaces it with the repository's own store id.
     */
    private long storeId = 0;
    /**
     * The bundle branch defaults this to -1. Any value of zero or below lets the floor be found by
     * name or number, or fall back to the first floor.
     */
    private long floorId = 0;

    private String storeName;
    private String storeRef;
    private String floorName;
    private String floorNumber;
    private String visibleSpaceType;
    private String selectedSpaceName;
    private long selectedSpaceId;
    /**
     * Set to true only when an app link gives a non-empty extId and no spaceName. The bundle
     * branch never changes it.
     */
    private boolean onlyShowSelectedSpace = false;
    private String markerName = null;
    /**
     * Together with markerFloorY and markerName, a marker is placed only in NORMAL mode, and only
     * when both coordinates are above -1 and the name is non-null.
     */
    private int markerFloorX = -1;
    private int markerFloorY = -1;
    private boolean keepSelected = false;
    private String originSpaceName;
    private long originId;
    private String destinationSpaceName;
    private long destinationId;
    private boolean accessibleOnly;
    private boolean avoidStairs;

    /**
     * -1 means the map is not being used to choose a place. The bundle branch reads the choice
     * type from CHOOSE_FROM_MAP_ORIGIN_TYPE or CHOOSE_FROM_MAP_DESTINATION_TYPE, and
     * isChooseFromMap reports any value above -1.
     */
    private int choiceType = -1;
    public static final int CHOOSE_FROM_MAP_ORIGIN_TYPE = 0;
    public static final int CHOOSE_FROM_MAP_DESTINATION_TYPE = 1;

    /**
     * initArguments sets this mode from the link or bundle. onStop overwrites it with the
     * controller's live mode, jumpToUserLocation sets FOLLOW, and both follow modes drop to NORMAL
     * when no user location comes back.
     */
    private Mode startingMode = Mode.NORMAL;

    /**
     * The resume strings are fetched through SystemUtils with a null first argument when the enum
     * class loads, not per instance. NORMAL has an empty string.
     */
    public enum Mode {
        NORMAL(""),
        FOLLOW(SystemUtils.getStringResource(null, R.string.nl_map_mode_follow)),
        NAVIGATE(SystemUtils.getStringResource(null, R.string.nl_map_mode_navigate)),
        NAVIGATE_FOLLOW(SystemUtils.getStringResource(null, R.string.nl_map_mode_navigate_follow));

        private String resumeStatusString;

        Mode(String resumeStatusString) {
            this.resumeStatusString = resumeStatusString;
        }

        public String getResumeStatus() {
            return this.resumeStatusString;
        }

        /**
         * The mode must be non-null, because its name is read without a check.
         */
        public static void setMode(Mode mode, Intent i) {
            i.putExtra("mode", mode.name());
        }

        /**
         * A null mode leaves the key absent, so getMode on this bundle later yields NORMAL.
         */
        public static void setMode(Mode mode, Bundle bundle) {
            if (mode != null) {
                bundle.putString("mode", mode.name());
            }
        }

        /**
         * A missing key gives NORMAL. A stored name that matches no constant makes valueOf throw
         * IllegalArgumentException.
         */
        public static Mode getMode(Bundle bundle) {
            return Mode.valueOf(bundle.getString("mode", Mode.NORMAL.name()));
        }
    }

    /**
     * Captured in onCreate and swapped by refreshWithArguments. The bundle branch of initArguments
     * reads it on every resume.
     */
    private Bundle arguments;

    /**
     * Holds no storeId, so initArguments falls back to the default store id from settings.
     */
    public static Bundle buildBundleGoToFloor(long floorId) {
        Bundle bundle = new Bundle(1);
        bundle.putLong("floorId", floorId);
        return bundle;
    }

    public static Bundle buildBundleGoToFloor(Floor floor) {
        Bundle bundle = new Bundle(2);
        bundle.putLong("storeId", floor.storeId);
        bundle.putLong("floorId", floor.id);

        return bundle;
    }

    public static Bundle buildBundleGoToSpace(Space space) {
        Bundle bundle = new Bundle(3);
        bundle.putLong("storeId", space.storeId);
        bundle.putLong("floorId", space.floorId);
        bundle.putLong("selectedSpaceId", space.id);
        return bundle;
    }

    /**
     * Holds no floorId, so it reads as -1. computeStartingPosition then searches every floor for
     * the space by name and takes the floor from the match.
     */
    public static Bundle buildBundleGoToSpace(long storeId, long spaceId, String spaceName) {
        Bundle bundle = new Bundle(3);
        bundle.putLong("storeId", storeId);
        bundle.putLong("selectedSpaceId", spaceId);
        bundle.putString("selectedSpaceName", spaceName);
        return bundle;
    }

    /**
     * Holds no mode key, so Mode.getMode gives NORMAL unless the caller adds one with
     * Mode.setMode. When an id is zero or below and the store is already loaded, initArguments
     * looks the id up from the space name.
     */
    public static Bundle buildBundleRoute(long storeId, String storeName, String storeRef, long originSpaceId, String originSpaceName, long destinationSpaceId, String destinationSpaceName, boolean accessible) {
        Bundle bundle = new Bundle(8);
        bundle.putLong("storeId", storeId);
        bundle.putString("storeName", storeName);
        bundle.putString("storeRef", storeRef);

        bundle.putLong("originId", originSpaceId);
        bundle.putString("originSpaceName", originSpaceName);

        bundle.putLong("destinationId", destinationSpaceId);
        bundle.putString("destinationSpaceName", destinationSpaceName);

        bundle.putBoolean("accessibleOnly", accessible);
        return bundle;
    }

    /**
     * choiceType should be one of the two CHOOSE_FROM_MAP constants so that isChooseFromMap and
     * getChoiceType report it.
     */
    public static Bundle buildChooseFromMapBackToDirections(long storeId, int choiceType) {
        Bundle bundle = new Bundle(2);
        bundle.putLong("storeId", storeId);
        bundle.putInt("choiceType", choiceType);
        return bundle;
    }

    /**
     * The bundle is empty, so every key initArguments reads takes its default: the default store,
     * NORMAL mode and no selection.
     */
    protected static Bundle buildBundleJumpToUser() {
        Bundle bundle = new Bundle(1);
        return bundle;
    }

    /**
     * storeId is written first and the intent extras second. Bundle.putAll replaces existing keys,
     * so a "storeId" extra wins over the parameter.
     */
    protected static MapFragment newInstance(long storeId, Intent intent) {
        MapFragment fragment = new MapFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("storeId", storeId);
        if (intent != null && intent.getExtras() != null) {
            bundle.putAll(intent.getExtras());
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * As above, extras are merged last and override the token's id, name and ref when they carry
     * the same keys.
     */
    protected static MapFragment newInstance(StoreRepoDownloadToken downloadToken, Bundle extras) {
        MapFragment fragment = new MapFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("storeId", downloadToken.id);
        bundle.putString("storeName", downloadToken.name);
        bundle.putString("storeRef", downloadToken.ref);
        if (extras != null) {
            bundle.putAll(extras);
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Parsing is left to onResume, which runs initArguments before every map start.
        arguments = getArguments();
    }

    /**
     * A link URI on the activity intent takes priority over the bundle. Fields that the URI branch
     * does not set keep their earlier values, such as the route ids, choiceType and
     * selectedSpaceId. For example, a link holding only extId=A12 sets selectedSpaceName to "A12"
     * and onlyShowSelectedSpace to true.
     */
    private void initArguments() {
        if (getActivity().getIntent() != null && getActivity().getIntent().getData() != null) {
            // coming from an app link that opened this activity
            Uri data = getActivity().getIntent().getData();
            storeId = GeneralUtils.getLongQueryParameter(data, "storeId");
            storeName = data.getQueryParameter("storeName");
            storeRef = data.getQueryParameter("storeRef");

            // The default store is used only when the link gives no positive id and neither a name
            // nor a ref.
            if (storeId <= 0 && storeName == null && storeRef == null) {
                storeId = Settings.sharedInstance().storeSettings.defaultStoreId;
            }

            selectedSpaceName = data.getQueryParameter("spaceName");
            onlyShowSelectedSpace = false;

            // extId is read only when spaceName is absent. An empty spaceName still counts as
            // present.
            if (selectedSpaceName == null) {
                selectedSpaceName = data.getQueryParameter("extId");
                onlyShowSelectedSpace = selectedSpaceName != null && !selectedSpaceName.isEmpty();
            }

            visibleSpaceType = data.getQueryParameter("category");

            floorId = GeneralUtils.getLongQueryParameter(data, "floorId");
            floorName = data.getQueryParameter("floorName");
            floorNumber = data.getQueryParameter("floorNumber");

            startingMode = Mode.NORMAL;

            // check marker options
            if (floorId <= 0) {
                // coming from MARKER option
                floorId = GeneralUtils.getLongQueryParameter(data, "markerFloorId");
            }

            markerName = data.getQueryParameter("markerName");
            markerFloorX = GeneralUtils.getIntQueryParameter(data, "markerFloorX");
            markerFloorY = GeneralUtils.getIntQueryParameter(data, "markerFloorY");

            // Clearing the data means the link is applied once. Later resumes and
            // refreshWithArguments calls take the bundle branch.
            getActivity().getIntent().setData(null);
        } else {
            // coming from an activity bundle that opened this activity
            storeId = arguments.getLong("storeId", Settings.sharedInstance().storeSettings.defaultStoreId);
            storeName = arguments.getString("storeName");
            storeRef = arguments.getString("storeRef");
            floorId = arguments.getLong("floorId", -1);
            startingMode = Mode.getMode(arguments);
            selectedSpaceId = arguments.getLong("selectedSpaceId", -1);
            selectedSpaceName = arguments.getString("selectedSpaceName", null);
            floorName = arguments.getString("selectedSpaceFloorName", null);
            visibleSpaceType = arguments.getString("selectedSpaceType", null);
            keepSelected = arguments.getBoolean("keepSelected", false);
            choiceType = arguments.getInt("choiceType", -1);

            originId = arguments.getLong("originId", -1);
            originSpaceName = arguments.getString("originSpaceName", null);

            destinationId = arguments.getLong("destinationId", -1);
            destinationSpaceName = arguments.getString("destinationSpaceName", null);

            accessibleOnly = arguments.getBoolean("accessibleOnly", false);
            avoidStairs = arguments.getBoolean("avoidStairs", false);
        }

        // If storeId is zero or below and a name or ref is given, the token still carries that
        // name or ref.
        downloadToken = new StoreRepoDownloadToken(storeId);
        downloadToken.name = storeName;
        downloadToken.ref = storeRef;

        // When a repository is already available, the real store id is adopted and any route name
        // whose id is zero or below is turned into an id. A name with no matching space leaves the
        // id as it was.
        StoreRepo storeRepo = StoreManager.sharedInstance().getStoreRepositoryWithToken(downloadToken);
        if (storeRepo != null) {
            storeId = storeRepo.store.id;

            if (originSpaceName != null && originId <= 0) {
                Space originSpace = storeRepo.getSpaceByName(originSpaceName);
                if (originSpace != null) {
                    originId = originSpace.id;
                }
            }

            if (destinationSpaceName != null && destinationId <= 0) {
                Space destinationSpace = storeRepo.getSpaceByName(destinationSpaceName);
                if (destinationSpace != null) {
                    destinationId = destinationSpace.id;
                }
            }
        }
    }

    /**
     * If the activity intent still carries link data, the URI branch runs instead of this bundle.
     * refresh(false) then rebuilds the starting position on the existing or new controller.
     */
    public void refreshWithArguments(Bundle arguments) {
        this.arguments = arguments;
        initArguments();
        refresh(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Stops position updates and pauses drawing. onResume restores both when the controller
     * exists.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (positionController != null) {
            positionController.removeListener();
        }

        if (drawableController != null) {
            drawableController.onPause();
        }
    }

    /**
     * The arguments are re-read on every resume, so fields that the link or bundle supplies, the
     * mode included, are set again before the map is used.
     */
    @Override
    public void onResume() {
        super.onResume();

        initArguments();

        // No controller means the map was never started. refresh builds it once the repository is
        // at hand.
        if (drawableController == null) {
            // this will download stuff in background, then init map and start it
            refresh(false);
        } else {
            drawableController.onResume();
            if (positionController == null) {
                positionController = new NavigationPositionController(this, drawableController);
            }
            // Registered again because onPause removed the listener.
            positionController.registerListener();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (Settings.sharedInstance().generalSettings.trackSDKScreens) {
            Tracker.trackScreenShow("MAP", null, 0);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (Settings.sharedInstance().generalSettings.trackSDKScreens) {
            Tracker.trackScreenHide("MAP", null, 0);
        }

        // A navigation-finished event is recorded whenever the fragment stops in either navigate
        // mode with API tracking on.
        if ((startingMode == Mode.NAVIGATE || startingMode == Mode.NAVIGATE_FOLLOW) && Settings.sharedInstance().generalSettings.trackSDKAPICalls) {
            Tracker.trackEvent("NAVIGATE", "TBT_FINISH", null, 0);
        }

        if (drawableController != null) {
            drawableController.onStop();
            // Keeps the mode the user ended in. The next initArguments call, though, can set
            // startingMode again from the link or bundle.
            startingMode = drawableController.getNavigationMode();
        }
    }

    /**
     * The store repository may come back at once or arrive through onStoreRepoDownloaded. Each
     * path runs computeStartingPosition. A failed download is ignored here, so the map stays
     * unstarted.
     */
    public void refresh(boolean forceDownload) {
        StoreRepo repo = UIUtils.refreshStoreRepo(getActivity(), downloadToken, forceDownload, true, new StoreDownloadCallback() {
            @Override
            public void onDownloadProgress(int progress) {
            }

            @Override
            public void onStoreRepoDownloaded(StoreRepo repo) {
                computeStartingPosition(repo);
            }

            @Override
            public void onStoreRepoDownloadFailed(StoreRepoDownloadToken token, Throwable error, String details) {
            }
        });

        if (repo != null) {
            computeStartingPosition(repo);
        }
    }

    /**
     * FOLLOW and NAVIGATE_FOLLOW start at the user's location from a one-time read. NAVIGATE
     * starts at the origin space's floor. NORMAL starts at a floor from the link or bundle, or the
     * selected space's floor, or the first floor.
     */
    protected void computeStartingPosition(StoreRepo repo) {
        Store store = repo.store;

        final NavigationPosition startingPosition = new NavigationPosition(store);
        if (startingMode == Mode.FOLLOW) {
            // The result is used only while the fragment is still attached to an activity.
            UIUtils.getUserLocation(getActivity(), getUserVisibleHint(), false, new NavigationPositionOnetimeReaderWithResult() {
                @Override
                public void onResult(NavigationPositionOnetimeResult result) {
                    if (getActivity() != null) {
                        if (result != null && result.position != null) {
                            initAndStartMap(repo, result.position);
                        } else {
                            // Falling back to NORMAL makes initAndStartMap set up a plain map with
                            // no follow.
                            startingMode = Mode.NORMAL;

                            // do not init if already init
                            if (drawableController == null) {
                                NavigationPosition fallbackPosition = new NavigationPosition();

                                // The store's default floor wins when its id is positive.
                                // Otherwise the first floor in the repository list is used.
                                if (repo.store.defaultFloorId > 0) {
                                    fallbackPosition.floor = repo.getFloorById(repo.store.defaultFloorId);
                                } else {
                                    // get first floor
                                    fallbackPosition.floor = repo.floors.get(0);
                                }
                                initAndStartMap(repo, fallbackPosition);
                            }
                        }
                    }
                }
            });
        } else if (startingMode == Mode.NAVIGATE) {
            // With no positive origin id, the map starts on the store's default floor, or the first
            // floor, when there is a destination; without either it is not initialized here.
            if (originId > 0) {
                // The map opens on the floor that holds the origin space. initAndStartMap then
                // routes from that space.
                Space originSpace = repo.getSpaceById(originId);
                startingPosition.floor = repo.getFloorById(originSpace.floorId);
                initAndStartMap(repo, startingPosition);
            } else if (destinationId > 0) {
                initAndStartMap(repo, startingPosition);
            }
        } else if (startingMode == Mode.NAVIGATE_FOLLOW) {
            // The location found here is both the starting position and the route origin, which
            // initAndStartMap builds from its x, y and floor.
            UIUtils.getUserLocation(getActivity(), getUserVisibleHint(), false, new NavigationPositionOnetimeReaderWithResult() {
                @Override
                public void onResult(NavigationPositionOnetimeResult result) {
                    if (getActivity() != null) {
                        if (result != null && result.position != null) {
                            initAndStartMap(repo, result.position);
                        } else {
                            // As in FOLLOW, the default floor, or the first floor when the store
                            // has no default.
                            startingMode = Mode.NORMAL;

                            // do not init if already init
                            if (drawableController == null) {
                                NavigationPosition fallbackPosition = new NavigationPosition();
                                fallbackPosition.floor = repo.store.defaultFloorId > 0
                                        ? repo.getFloorById(repo.store.defaultFloorId) : repo.floors.get(0);
                                initAndStartMap(repo, fallbackPosition);
                            }
                        }
                    }
                }
            });

        } else {
            // check for the appLink floorId
            Floor appLinkFloor = null;
            // Floor sources are tried in order: id, then name, then number. For example,
            // floorNumber "2" looks up floor number 2, while "2a" fails to parse, is logged, and
            // leaves appLinkFloor null.
            if (floorId > 0) {
                appLinkFloor = repo.getFloorById(floorId);
            } else if (floorName != null) {
                appLinkFloor = repo.getFloorByName(floorName);
            } else if (floorNumber != null) {
                try {
                    int number = Integer.parseInt(floorNumber);
                    appLinkFloor = repo.getFloorByNumber(number);
                } catch (NumberFormatException ex) {
                    Log.e(TAG, "failed to parse given applink floorNumber" + floorNumber, ex);
                }
            }

            if (appLinkFloor != null) {
                floorId = appLinkFloor.id;
            }

            // A selected space decides the floor. With floorName "L1" and spaceName "Cafe", L1 is
            // found first and the search stays on L1. If the space is found, floorId becomes the
            // space's own floor.
            if (selectedSpaceName != null) { // start on space selected
                Space selectedSpace;
                if (floorId > 0) {
                    selectedSpace = repo.findSpaceByName(selectedSpaceName, floorId);
                } else {
                    selectedSpace = repo.findSpaceByName(selectedSpaceName);
                }

                if (selectedSpace != null) {
                    selectedSpaceId = selectedSpace.id;
                    floorId = selectedSpace.floorId;
                }
            }

            Floor floor = repo.getFloorById(floorId);
            // An unresolved floor falls back to the first floor of the repository.
            if (floor == null && repo.floors != null) { // unspecified floor, pick first one
                floor = repo.floors.get(0);
            }

            startingPosition.floor = floor;
            initAndStartMap(repo, startingPosition);
        }
    }

    /**
     * The mode and visible space type are set before init so the first draw uses them. Selection,
     * marker and route are applied only when the view exists. Route options merge accessibleOnly
     * and avoidStairs into one flag. For example, avoidStairs true with accessibleOnly false gives
     * RouteOptions(true).
     */
    private void initAndStartMap(StoreRepo repo, NavigationPosition position) {
        if (drawableController == null) {
            drawableController = new NavigationDrawableController(this, position, repo);
        } else {
            drawableController.setStartingPosition(position);
        }

        drawableController.setNavigationMode(startingMode);
        if (visibleSpaceType != null) {
            drawableController.setVisibleSpaceType(visibleSpaceType);
        }

        View rootView = getView();
        if (rootView != null) {
            drawableController.init(rootView);

            if (selectedSpaceId > 0) {
                drawableController.selectSpace(selectedSpaceId, null);
            }

            // now start the mode
            if (startingMode == Mode.FOLLOW) {
                drawableController.updateUserPosition(position);
            } else if (startingMode == Mode.NAVIGATE || startingMode == Mode.NAVIGATE_FOLLOW) {
                if (destinationId > 0) {
                    NavigationRouteEndPoint origin = null;
                    // In NAVIGATE a non-positive originId leaves origin null for initRoute. In
                    // NAVIGATE_FOLLOW the starting position itself is the origin.
                    if (startingMode == Mode.NAVIGATE) {
                        if (originId > 0) {
                            origin = NavigationRouteEndPoint.bySpaceId(originId);
                        }
                    } else if (startingMode == Mode.NAVIGATE_FOLLOW) {
                        origin = NavigationRouteEndPoint.byCoordinates(position.x, position.y, position.floor.id);
                    }
                    NavigationRouteEndPoint destination = NavigationRouteEndPoint.bySpaceId(destinationId);

                    RouteOptions options = new RouteOptions(accessibleOnly || avoidStairs);
                    drawableController.initRoute(origin, destination, options);
                }
            } else if (startingMode == Mode.NORMAL) {
                // The marker takes the starting floor. For a link with markerFloorId=5 and no
                // floorId, floorId becomes 5, the map opens on floor 5, and the marker's floorId
                // is 5.
                if (markerName != null && markerFloorX > -1 && markerFloorY > -1) {
                    // marker handling if any
                    NavigationMarker marker = new NavigationMarker();
                    marker.name = markerName;
                    marker.floorX = markerFloorX;
                    marker.floorY = markerFloorY;
                    marker.floorId = position.floor.id;

                    drawableController.setSharedLocationMarker(marker);
                }
            }
        }

        // A new position controller replaces any earlier one on every call, even when there is no
        // view; the earlier one stops listening first.
        if (positionController != null) {
            positionController.removeListener();
        }
        positionController = new NavigationPositionController(this, drawableController);
        positionController.registerListener();
    }

    /**
     * Acts only before the map exists or while it is in NORMAL mode. refresh then goes through the
     * FOLLOW branch of computeStartingPosition.
     */
    public void jumpToUserLocation() {
        if (drawableController == null || drawableController.getNavigationMode() == Mode.NORMAL) {
            // should show the user location also NOW
            startingMode = Mode.FOLLOW;
            refresh(false);
        }
    }

    /**
     * Resets only the fields. A route already drawn by the controller is left as it is.
     */
    public void clearRoute() {
        originId = -1;
        destinationId = -1;
        accessibleOnly = false;
        avoidStairs = false;
    }

    public boolean isKeepSelected() {
        return keepSelected;
    }

    /**
     * Returns null while the position controller has no valid position. positionController must
     * already exist, which initAndStartMap or a resume with a started map ensures.
     */
    public NavigationMarker getCurrentUserLocationAsMarker() {
        NavigationMarker marker = null;
        if (positionController.validPosition != null) {
            marker = new NavigationMarker();
            marker.storeId = positionController.validPosition.store.id;
            marker.name = "current location";
            marker.floorId = positionController.validPosition.floor.id;
            marker.floorX = positionController.validPosition.x;
            marker.floorY = positionController.validPosition.y;
        }
        return marker;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.nl_fragment_map, container, false);
        return rootView;
    }

    /**
     * The map must already be started, because drawableController is used without a null check.
     * The current selection and details are cleared before the new mode is applied.
     */
    @Deprecated
    protected void navigateTo(Intent directionsIntent) {
        originId = directionsIntent.getLongExtra("originId", -1);
        destinationId = directionsIntent.getLongExtra("destinationId", -1);
        accessibleOnly = directionsIntent.getBooleanExtra("accessibleOnly", false);
        avoidStairs = directionsIntent.getBooleanExtra("avoidStairs", false);

        startingMode = Mode.getMode(directionsIntent.getExtras());

        drawableController.clearSelection();
        drawableController.updateDetailsView();
        drawableController.setNavigationMode(startingMode);

        if (startingMode == Mode.NAVIGATE) {
            // NAVIGATE without a positive origin id draws no route here.
            if (originId > 0) {
                NavigationRouteEndPoint origin = NavigationRouteEndPoint.bySpaceId(originId);

                NavigationRouteEndPoint destination = NavigationRouteEndPoint.bySpaceId(destinationId);

                RouteOptions options = new RouteOptions(accessibleOnly || avoidStairs);
                drawableController.initRoute(origin, destination, options);
            }
        } else if (startingMode == Mode.NAVIGATE_FOLLOW) {
            UIUtils.getUserLocation(getActivity(), getUserVisibleHint(), false, new NavigationPositionOnetimeReaderWithResult() {
                @Override
                public void onResult(NavigationPositionOnetimeResult result) {
                    // A null result changes nothing. A missing position or a detached fragment
                    // puts the map back into NORMAL mode.
                    if (result != null) {
                        final NavigationPosition position = result.position;
                        if (position == null || getActivity() == null) {
                            drawableController.setNavigationMode(Mode.NORMAL);
                        } else {
                            NavigationRouteEndPoint origin = NavigationRouteEndPoint.byCoordinates(position.x, position.y, position.floor.id);

                            NavigationRouteEndPoint destination = NavigationRouteEndPoint.bySpaceId(destinationId);

                            RouteOptions options = new RouteOptions(accessibleOnly || avoidStairs);
                            drawableController.initRoute(origin, destination, options);
                        }
                    }
                }
            });
        }
    }

    /**
     * True for either CHOOSE_FROM_MAP constant and false for the default of -1.
     */
    public boolean isChooseFromMap() {
        return choiceType > -1;
    }

    public int getChoiceType() {
        return choiceType;
    }

    public Bundle getCurrentArguments() {
        return arguments;
    }

    /**
     * Reflects only the app-link extId case set in initArguments.
     */
    public boolean onlyShowSelectedSpace() {
        return onlyShowSelectedSpace;
    }
}
