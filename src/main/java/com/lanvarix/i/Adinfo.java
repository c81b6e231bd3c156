/*
 * Holds ad configuration: string ad ids, on/off flags and style numbers for the splash and result
 * screens. It also holds AdUnit objects built from static lists of AdId entries, which a static
 * block fills. Instances are plain holders with public, mutable fields and defaults.
 */
package com.lanvarix.i;

import java.util.ArrayList;
import java.util.List;

public class Adinfo {
    public String appId = "";
    public String spalshNativeId = "";
    public String homeBannerId = "";//首页广告ID
    public String resultNativeId = "";//结果页广告ID
    public String resultCardNativeId = "";
    public String splashInId ="";
    public String resultInId ="";
    /**
     * These instance initializers read static lists that are declared further down. This works
     * because the static fields and the static block run once at class initialization, before any
     * instance exists, so the lists are already filled.
     */
    public AdUnit splashNativeUnit= new AdUnit(splashNativeIds);
    public AdUnit resultNativeUnit = new AdUnit(resultNativeIds);
    public AdUnit resultCardNativeUnit = new AdUnit(resultCardNativeIds);
    public AdUnit splashInUnit = new AdUnit(splashInIds);
    public AdUnit resultInUnit = new AdUnit(reusltInIds);
    public int splashNativeStyle = 1;
    public int resultNativeStyle = 1;
    public boolean splashNativeBack = true;
    public boolean resultNativeBack = true;
    public boolean inLoadingback = false;
    public boolean splash_in = false;
    public boolean result_in = false;
    public boolean splash_native = true;
    public boolean result_native = true;
    public boolean load_connect_ad = false;

    /**
     * These lists are shared by every Adinfo instance, so all instances pass the same list objects
     * to their AdUnit constructors.
     */
    private static List<AdId> splashNativeIds = new ArrayList<>();
    private static List<AdId> resultNativeIds = new ArrayList<>();
    private static List<AdId> resultCardNativeIds = new ArrayList<>();
    private static List<AdId> splashInIds = new ArrayList<>();
    private static List<AdId> reusltInIds = new ArrayList<>();
    static {
        splashNativeIds.add(new AdId("YOUR_SPLASH_NATIVE_AD_UNIT_ID",1));
        resultNativeIds.add(new AdId("YOUR_RESULT_NATIVE_AD_UNIT_ID",1));
        resultCardNativeIds.add(new AdId("YOUR_RESULT_CARD_NATIVE_AD_UNIT_ID",1));
        splashInIds.add(new AdId("YOUR_SPLASH_IN_AD_UNIT_ID_1",1));
        splashInIds.add(new AdId("YOUR_SPLASH_IN_AD_UNIT_ID_2",2));
        splashInIds.add(new AdId("YOUR_SPLASH_IN_AD_UNIT_ID_3",3));
        reusltInIds.add(new AdId("YOUR_RESULT_IN_AD_UNIT_ID_1",1));
        reusltInIds.add(new AdId("YOUR_RESULT_IN_AD_UNIT_ID_2",2));
        reusltInIds.add(new AdId("YOUR_RESULT_IN_AD_UNIT_ID_3",3));
    }
}
