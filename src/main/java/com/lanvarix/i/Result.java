/*
 * Groups remote settings: ad display flags, timings, update-dialog texts, and a nested Adinfo with
 * its own defaults.
 */
package com.lanvarix.i;

public class Result {
    public boolean homeBannerShow = false;
    public long noAdTime = 0;
    public int splashWaitCount = 20;
    public boolean splashAdBack = true;
    public boolean splash_native = false;
    public boolean disallow_bt = false;

    public String updateUrl = "";
    public String updateContent = "";
    public String updateTitle = "";
    public Boolean updateDialogCancelable = true;

    public boolean loadAdmob = true;
    public Adinfo adinfo = new Adinfo();
    public boolean alreadClickNoShow = true;
    /**
     * Evaluated in int arithmetic as 10,800,000, which fits in an int, then widened to long.
     */
    public long alreadyClickNoShowTime = 1000*60*60*3;
    public boolean bSkipViewShow = false;
    public boolean autoLoadNext = false;
}
