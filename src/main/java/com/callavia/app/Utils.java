package com.callavia.app;

import java.io.File;

/** Utils
 *  The Active Explore service's log: the day's log file that FileUtil names, which the problem
 *  report attaches. Neither call ever throws.
 */
public class Utils {
    private final FileUtil fileUtil = new FileUtil();

    public void deleteLogFile() {
        try {
            new File(fileUtil.getDailyLogFileName()).delete();
        } catch (Exception e) {
        }
    }

    public void writeToLogFile(String s) {
        try {
            fileUtil.WriteToLogFile(s);
        } catch (Exception e) {
        }
    }
}
