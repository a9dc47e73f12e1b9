/*
 * Collects the SDK's shared constants: request method names, message status values, grace periods,
 * permission request codes, the inbox file name and the folder names from which the file-based
 * store builds its directory tree.
 */
package com.evvonia.messangi.android.sdk;

public class Constants {
    //  METHODS
    public static final String ANDROID_REG = "androidReg";


    public static final String REGISTER_PHONE = "registerPhone";
    public static final String REGISTER_USER = "registerUser";
    public static final String ACTIVATE_PHONE = "activatePhone";

    public static final String MESSAGE_CONTENT = "getMessage";
    public static final String PENDING_MESSAGES = "getPendingMessages";
    public static final String GEOFENCES_LIST = "getGeoFences";
    public static final String BEACONS_LIST = "getBeacons";
    public static final String WIFI_BEACONS_LIST = "getBeaconList";
    public static final String REGION_EVENT = "notifyRegionEvent";
    public static final String GEOLOCATION_EVENT = "sendLocation";
    public static final String SEND_USER_LOCATION_EVENT = "sendUserLocation";
    /**
     * Status strings for messages: the unread state is the value "SENT", so code checking for
     * unread must compare against MESSAGE_UNREAD rather than a literal "UNREAD".
     */
    public static final String UPDATE_MESSAGE_STATUS = "updateMessageStatus";
    public static final String MESSAGE_READ = "READ";
    public static final String MESSAGE_UNREAD = "SENT";

    public static final String GET_SUBSCRIPTIONS = "getDistributionList";
    public static final String SUBSCRIBE_TO_LIST = "addUserDistributionList";
    public static final String UNSUBSCRIBE_FROM_LIST = "removeUserDistributionList";
    public static final String SEND_RESPONSE = "sendResponse";


    public static final String FETCH_WORKSPACES="getWorkspaces";
    public static final String LEAVE_WORKSPACES="detachWorkspace";
    public static final String JOIN_WORKSPACES="joinWorkspace";

    public static final String NOTIFY_MESSAGE_DELIVERED="updateMsgStatus";

    /**
     * Joined between a directory path and an object id to form file paths in DatabaseFileSystem,
     * e.g. the messages directory + "/" + id.
     */
    public static final String SPACER = "/";

    //NUMERICAL VALUES
    public static final String PLATFORM = "ANDROID";
    public static final long CREATION_TIME_GRACE_PERIOD = 18000L;
    public static final long ENTER_TIME_GRACE_PERIOD = 18000L;
    public static final long EXIT_TIME_GRACE_PERIOD = 18000L;

    //REQUEST_CODES FOR PERMISSIONS
    public static final int PERMISSION_REGISTER_CODE = 1001;
    /**
     * Each permission request uses its own code so the result callback can tell which request it
     * answers, so keep the values distinct.
     */
    public static final int PERMISSION_PHONE_DATA_CODE = 1002;
    public static final int PERMISSION_LOCATION_CODE = 1003;
    public static final int PERMISSION_EXTERNAL_CODE = 1004;
    public static final int PERMISSION_LOCATION = 1005;
    public static final int PERMISSION_SMS = 1006;
    public static final int PERMISSION_ALL_NEEDED = 1007;


    //NOTIFICATION INBOX FILENAME
    public static final String NOTIFICATION_INBOX = "messangiInbox3";

    //FOLDERS
    public static final String CURRENT_USER_FOLDER = "CURRENT_USER";
    /**
     * Subfolders created inside each workspace's directory; BEACONS_FOLDER is also the prefix of
     * the per-type folders named BEACONS_ followed by the type.
     */
    public static final String MESSAGES_FOLDER = "MESSAGES";
    public static final String GEOFENCES_FOLDER = "GEOFENCES";
    public static final String BEACONS_FOLDER = "BEACONS";
    public static final String SUBSCRIPTIONS_FOLDER = "SUBSCRIPTIONS";
    /**
     * Created directly under the app files directory, not inside a workspace; renaming it would
     * leave workspace files already stored under the old name unread.
     */
    public static final String SUBSCRIPTIONS_WORKSPACES_FOLDER = "SUBSCRIBEDWORSPACES";

    /**
     * Nested class with no access modifier, so its constants are reachable only within this
     * package, as Constants.beaconType.SSID and so on.
     */
    class beaconType {
        public static final String SSID = "WIFI_BEACON_SSID";
        public static final String MAC = "WIFI_BEACON_MAC";
        public static final String IP = "WIFI_BEACON_IP";
    }
}
