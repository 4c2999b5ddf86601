package com.obrolix.melbourne.server;

public class ServerSettings {

    public static final String TAG = ServerSettings.class.getSimpleName();

    /**
     * The system property melbourne.guide.host points the guide at another server, such as a local one.
     */
    private static final String HOST = System.getProperty("melbourne.guide.host", "http://au.tv.yahoo.com/tv-guide/data/");
    private static final String CITY_CODE = "94";
    private static final String PROVIDER_CODE = "0";

    /**
     * Ends in "/data/94/0/": city code, then provider code.
     */
    public static final String API_ROOT = HOST + CITY_CODE + "/" + PROVIDER_CODE + "/";
    public static final String TEST_API = "http://www.tvdev.example/tv/test";
}
