// Stand-in for an analytics service that is not served: no analytics package can be had here, so
// this plain class takes the events the app logs, writes them to the log and keeps them in order.
package analytics;

import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AnalyticsService {

    /** The events given, in order: each name with its parameters. */
    public final List<String> eventNames = new ArrayList<String>();
    public final List<Bundle> eventParams = new ArrayList<Bundle>();

    public void logEvent(String p_sName, Bundle p_Params) {

        eventNames.add(p_sName);
        eventParams.add(p_Params);
        Log.i("AnalyticsService", p_sName + " " + p_Params);
    }
}
