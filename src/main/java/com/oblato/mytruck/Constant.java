package com.oblato.mytruck;

/**
 * Constant values used for the MyTruck application
 */
public class Constant
{
    /**
     * Keys share the preferences file name as a prefix, e.g.
     * "com.oblato.mytruck_preferences.code_version".
     */
    public class SharedPreferencesConst
    {
        public static final String SHARED_PREFERENCES_NAME = "com.oblato.mytruck_preferences";
        public static final String SHARED_PREFERENCES_HAS_PAIRED_A_TRUCK = SHARED_PREFERENCES_NAME + ".has_paired_a_truck";
        public static final String SHARED_PREFERENCES_CODE_VERSION = SHARED_PREFERENCES_NAME + ".code_version";

    }

    /**
     * Action names, context keys and screen state names passed to the analytics tracking calls;
     * changing a value changes what is reported.
     */
    public class ADBTools
    {
        public static final String TRACKACTION_APP_LAUNCH = "App launches";
        public static final String TRACKACTION_PARING_TRUCK = "Pairing a truck";
        public static final String TRACKKEY_HAS_PAIRED_A_TRUCK = "haspairedatruck";
        public static final String TRACKKEY_TRUCK_VIN_PAIRED = "truckVIN";
        public static final String TRACKSTATE_HOME_SCREEN="Home Screen";
        public static final String TRACKSTATE_TRUCK_SETTINGS_SCREEN="Settings Screen";
        public static final String TRACKSTATE_SENSOR_DATA_SCREEN = "Sensor Data Screen";
        public static final String TRACKSTATE_ALARM_SCREEN  = "Alarm Screen";
        public static final String TRACKSTATE_PARKING_CLIMATE_SCREEN = "Parking Climate Screen";
    }

    /**
     * Intent to launch the new app onto the Play Store app
     */
    public static final String NEW_MY_TRUCK_APP_PLAY_STORE = "market://details?id=com.oblato.my_truck";

    /**
     * New App ID
     */
    private static final String newMyTruckAppPackage = "com.oblato.my_truck";

}
