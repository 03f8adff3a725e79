/*
 * Holds remote-logging and log-report switches, off by default, plus report time frame and
 * recipients.
 */
package com.weldarix.android.debug;

public class DebugSettings {

    public boolean allowRemoteLogging = false;
    public boolean allowSendingDebugLogReport = false;
    public long debugLogReportTimeFrame = 60000L;
    public String[] debugLogReportRecipients;
}
