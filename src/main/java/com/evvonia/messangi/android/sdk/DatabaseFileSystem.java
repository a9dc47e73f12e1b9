/*
 * Persists messages, geofences, beacons, Wi-Fi beacons, subscriptions and workspaces as one JSON
 * text file per object, named by its id, under the app's private files directory. Each workspace
 * gets a directory named by its public key with one subfolder per kind, while the workspace list
 * itself lives in a separate folder at the root. The directory helpers create folders on demand
 * and log failures instead of throwing, so every writer checks that the folder exists before
 * writing. Readers parse each file in a folder, delete empty ones and skip ones that fail to
 * parse. Bulk writers make the folder mirror the given list.
 */
package com.evvonia.messangi.android.sdk;

import android.content.Context;

import com.evvonia.messangi.android.sdk.commons.MessangiLog;
import com.evvonia.messangi.android.sdk.entities.MessangiBeacon;
import com.evvonia.messangi.android.sdk.entities.MessangiGeofence;
import com.evvonia.messangi.android.sdk.entities.MessangiNotification;
import com.evvonia.messangi.android.sdk.entities.SubscriptionVO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 *
 * This class manages all the persistence of messages, Geofences, Beacons and Subscriptions. It is composed of a public interface to store or get content and utlity functions to process the content
 *
 * Persistence is done in a file system. Every message, geofence, beacon and subscription is represented as a text file where it's name is the ID of the object  and it's content is serialized to JSON Format
 *
 */

class DatabaseFileSystem {

    /**
     * Utilitiy function to open a file within the file system and return it's content as a byte array
     *
     * @param fileName The name of the file to open
     * @return the content of the file
     * @throws IOException if the file can't be read
     */
    private static byte[] readFile(String fileName) throws IOException {

        // Reads the whole file into a buffer sized from its length when opened. The loop repeats
        // until that many bytes are read or the file ends, because a single read may return fewer.
        File srcFile = new File(fileName);
        int bytesReadSoFar = 0;
        byte[] fileBytes = new byte[(int) srcFile.length()];
        FileInputStream fis = new FileInputStream(srcFile);
        int readbytes;
        do {
            readbytes = fis.read(fileBytes, bytesReadSoFar, fileBytes.length - bytesReadSoFar);
            if (readbytes > 0) bytesReadSoFar += readbytes;
        } while (readbytes >= 0 && bytesReadSoFar < fileBytes.length);
        fis.close(); //critical
        return fileBytes;
    }

    /**
     * Creates the workspace's directory if needed and returns its absolute path. Any exception,
     * such as a null workspace or public key, is logged and an empty string is returned instead of
     * being thrown.
     */
    private static String getWorkspaceDirectory(Context ctx, Workspace workspace) {
        try {
            File rootDir = new File(ctx.getFilesDir(), workspace.publicKey);
            if (!rootDir.exists() && !rootDir.mkdir()) {
                throw new Exception();
            }
            return rootDir.getAbsolutePath();
        } catch (Exception e) {
            MessangiLog.error("ERROR: " + e.getMessage(), e);
        }
        return "";
    }

    /**
     * The geofence, beacon, subscription and message helpers share one pattern: a fixed subfolder
     * inside the workspace directory, created on demand, with errors logged rather than thrown.
     */
    private static String getGeofencesDirectory(Context ctx, Workspace workspace) {
        try {
            File rootDir = new File(getWorkspaceDirectory(ctx, workspace), Constants.GEOFENCES_FOLDER);
            if (!rootDir.exists() && !rootDir.mkdir()) {
                throw new Exception();
            }
            return rootDir.getAbsolutePath();
        } catch (Exception e) {
            MessangiLog.error("ERROR: " + e.getMessage(), e);
        }
        return "";
    }

    private static String getBeaconsDirectory(Context ctx, Workspace workspace) {
        try {
            File rootDir = new File(getWorkspaceDirectory(ctx, workspace), Constants.BEACONS_FOLDER);
            if (!rootDir.exists() && !rootDir.mkdir()) {
                throw new Exception();
            }
            return rootDir.getAbsolutePath();
        } catch (Exception e) {
            MessangiLog.error("ERROR: " + e.getMessage(), e);
        }
        return "";
    }

    /**
     * Each Wi-Fi beacon type gets its own folder, so a type T gives BEACONS_T beside the plain
     * beacons folder, and types never overwrite each other's files.
     */
    private static String getWifiBeaconsDirectory(Context ctx, Workspace workspace, String type) {
        try {
            File rootDir = new File(getWorkspaceDirectory(ctx, workspace), Constants.BEACONS_FOLDER + "_" + type);
            if (!rootDir.exists() && !rootDir.mkdir()) {
                throw new Exception();
            }
            return rootDir.getAbsolutePath();
        } catch (Exception e) {
            MessangiLog.error("ERROR: " + e.getMessage(), e);
        }
        return "";
    }

    private static String getSubscriptionsDirectory(Context ctx, Workspace workspace) {
        try {
            File rootDir = new File(getWorkspaceDirectory(ctx, workspace), Constants.SUBSCRIPTIONS_FOLDER);
            if (!rootDir.exists() && !rootDir.mkdir()) {
                throw new Exception();
            }
            return rootDir.getAbsolutePath();
        } catch (Exception e) {
            MessangiLog.error("ERROR: " + e.getMessage(), e);
        }
        return "";
    }

    /**
     * Lives at the files root, not under a workspace, because it stores the list of workspaces
     * itself.
     */
    private static String getSubscribedWorkspaceDirectory(Context ctx) {
        try {
            File rootDir = new File(ctx.getFilesDir(), Constants.SUBSCRIPTIONS_WORKSPACES_FOLDER);
            if (!rootDir.exists() && !rootDir.mkdir()) {
                throw new Exception();
            }
            return rootDir.getAbsolutePath();
        } catch (Exception e) {
            MessangiLog.error("ERROR: " + e.getMessage(), e);
        }
        return "";
    }

    /**
     * Utility function to get all the files stored persisted in the filesystem
     *
     * @param path the folder to list
     * @return the files in the folder
     * @throws FileNotFoundException if the folder can't be created
     */
    private static File[] getFiles(String path) throws FileNotFoundException {
        //get list of files in folder
        File rootDir = new File(path);
        // Creates the folder if it is missing. The returned array is in whatever order listFiles
        // gives, which is not guaranteed, so callers must sort if order matters.
        if (!rootDir.exists() && !rootDir.mkdir()) {
            throw new FileNotFoundException("Can't create inbox dir");
        }
        return rootDir.listFiles();
    }

    private static String getMesssagesDirectory(Context ctx, Workspace workspace) {
        try {
            File rootDir = new File(getWorkspaceDirectory(ctx, workspace), Constants.MESSAGES_FOLDER);
            if (!rootDir.exists() && !rootDir.mkdir()) {
                throw new Exception();
            }
            return rootDir.getAbsolutePath();
        } catch (Exception e) {
            MessangiLog.error("ERROR: " + e.getMessage(), e);
        }
        return "";
    }

    /**
     * A status of "DELETED" removes the stored copy and returns its file name (null if none
     * existed); any other status overwrites the stored copy. A null status throws to the caller.
     */
    public static String syncMessage(Context ctx, MessangiNotification message, Workspace workspace) throws Exception {
        if (message.getStatus().equals("DELETED")) {
            return deleteStoragedMessage(ctx, message.getId(), workspace);
        } else {
            return storeMessage(ctx, message, workspace);
        }
    }

    /**
     * Writes the message to a file named by its id, replacing any earlier copy, then trims the
     * folder. Returns that file name, or an empty string if any step throws.
     */
    public static String storeMessage(Context ctx, MessangiNotification message, Workspace workspace) {
        try {
            File rootDir = new File(getMesssagesDirectory(ctx, workspace));
            if (!rootDir.exists()) {
                throw new FileNotFoundException("Can't create inbox dir");
            }
            File file = new File(rootDir.getAbsolutePath() + Constants.SPACER + message.getId());
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(message.toJSON().getBytes());
            fos.close();

            //CLEANING PROCEDURE
            int maxNotifications = Preferences.getInstance(ctx).getInt("maxStoredNotifications", 0);
            if (maxNotifications > 0) {
                LinkedList<File> files = new LinkedList<>(Arrays.asList(getFiles(rootDir.getAbsolutePath())));
                // The timestamps are read once up front so that the comparator sees fixed values
                // while sorting; reading lastModified inside compare could give changing results
                // and break the sort's contract.
                final Map<File, Long> staticLastModifiedTimes = new HashMap<File, Long>();
                for (File f : files) staticLastModifiedTimes.put(f, f.lastModified());
                Collections.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(File f1, File f2) {

                        // Sorts newest first (f2 before f1), so pollLast always takes the oldest
                        // file. Example: limit 2, files modified at 300, 100 and 200 sort as 300,
                        // 200, 100, and one pass removes the file at 100.
                        return staticLastModifiedTimes.get(f2).compareTo(staticLastModifiedTimes.get(f1));
                    }
                });
                // pollLast drops a file from the list whether or not deleting it succeeds, so the
                // loop ends once the list reaches the limit; five failed deletions in a row end it
                // sooner. A success resets the count.
                int retry = 0;
                while (maxNotifications < files.size()) {
                    if (!files.pollLast().delete()) {
                        MessangiLog.error("Error Deleting file", new FileNotFoundException());
                        if (++retry == 5) {
                            break;
                        }
                    } else {
                        retry = 0;
                    }
                }
            }
            return file.getName();

        } catch (Exception e) {
            MessangiLog.error("ERROR: " + e.getMessage(), e);

            return "";
        }
    }

    /**
     * Unlike the other readers, this one lets a folder error propagate to the caller. The list
     * follows listFiles order, not message date; empty files are deleted and unparseable ones are
     * only logged.
     */
    public static List<MessangiNotification> getStoredMessages(Context ctx, Workspace workspace) throws FileNotFoundException {
        File[] files = getFiles(getMesssagesDirectory(ctx, workspace));
        ArrayList<MessangiNotification> messages = new ArrayList<MessangiNotification>(files.length);
        for (File file : files) {
            try {
                String json = new String(readFile(file.getAbsolutePath()));
                if (json.length() > 0) {
                    MessangiNotification message = MessangiNotification.fromJson(json);
                    messages.add(message);
                } else {
                    file.delete();
                }
            } catch (Exception e) {
                MessangiLog.error("ERROR: " + e.getMessage(), e);

            }
        }
        return messages;
    }

    /**
     * fileName is the stored file's name, which is the message id as returned by storeMessage.
     * Returns null when the file is missing or does not parse.
     */
    public static MessangiNotification getStoredMessage(Context ctx, String fileName, Workspace workspace) {
        try {
            File file = new File(getMesssagesDirectory(ctx, workspace) + Constants.SPACER + fileName);
            String json = new String(readFile(file.getAbsolutePath()));
            return MessangiNotification.fromJson(json);
        } catch (Exception e) {
            MessangiLog.error("ERROR: " + e.getMessage(), e);
            return null;
        }
    }


    /**
     * Matches by name prefix and stops at the first match, so id "12" would also select a file
     * named "123" if it came first in the listing. Returns the deleted name, null when nothing
     * matched, and throws when deletion fails.
     */
    public static String deleteStoragedMessage(Context ctx, String id, Workspace workspace) throws Exception {
        String deletedName = null;
        File[] files = getFiles(getMesssagesDirectory(ctx, workspace));
        for (File file : files) {
            if (file.getName().startsWith(id)) {
                deletedName = file.getName();
                if (!file.delete()) {
                    throw new Exception();
                } else {
                    return deletedName;
                }
            }
        }
        return deletedName;
    }

    /**
     * Stops at the first file that cannot be deleted, logging the error and leaving the remaining
     * files in place.
     */
    public static void deleteStoragedMessages(Context ctx, Workspace workspace) throws FileNotFoundException {
        File[] files = getFiles(getMesssagesDirectory(ctx, workspace));
        try {
            for (File file : files) {
                if (!file.delete()) {
                    throw new Exception();
                }
            }
        } catch (Exception e) {
            MessangiLog.error("ERROR: " + e.getMessage(), e);
        }
    }

    /**
     * If the folder cannot be created or listed, the error is printed and the result is an empty
     * list rather than an exception.
     */
    public static List<MessangiGeofence> getStoredGeofences(Context ctx, Workspace workspace) {
        File[] files = new File[0];
        try {
            files = getFiles(getGeofencesDirectory(ctx, workspace));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        ArrayList<MessangiGeofence> geofences = new ArrayList<MessangiGeofence>(files.length);
        for (File file : files) {
            try {
                String json = new String(readFile(file.getAbsolutePath()));
                if (json.length() > 0) {
                    MessangiGeofence geofence = MessangiGeofence.fromJSON(json);
                    geofences.add(geofence);
                } else {
                    file.delete();
                }
            } catch (Exception e) {
                MessangiLog.error("ERROR: " + e.getMessage(), e);

            }
        }
        return geofences;
    }

    /**
     * A null list changes nothing, but an empty list deletes every stored geofence. Example:
     * stored {A, B}, new list {B, C}: B is overwritten, C is written and A is deleted.
     */
    public static void storeGeofences(Context ctx, List<MessangiGeofence> geofences, Workspace workspace) {
        if (geofences == null) {
            return;
        }

        try {

            File rootDir = new File(getGeofencesDirectory(ctx, workspace));
            if (!rootDir.exists()) {
                throw new FileNotFoundException("Can't create inbox dir");
            }
            // The listing is taken before the writes, so the new files are not in it, and old
            // files whose ids remain are overwritten rather than deleted.
            File[] files = getFiles(getGeofencesDirectory(ctx, workspace));
            ArrayList<String> geofenceIDs = new ArrayList<String>();
            for (MessangiGeofence geofence : geofences) {
                geofenceIDs.add(geofence.getId());
                File file = new File(rootDir.getAbsolutePath() + Constants.SPACER + geofence.getId());
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(geofence.toJSON().getBytes());
                fos.close();
            }
            // The first failed delete ends the cleanup and is logged; files written above stay in
            // place.
            try {
                for (File file : files) {
                    if (geofenceIDs.indexOf(file.getName()) == -1) {
                        if (!file.delete()) {
                            throw new Exception();
                        }
                    }
                }
            } catch (Exception e) {
                MessangiLog.error("ERROR: " + e.getMessage(), e);

            }
        } catch (Exception e) {
            MessangiLog.error("ERROR: " + e.getMessage(), e);

        }

    }

    /**
     * Adds or replaces one geofence by id without touching the others.
     */
    public static void storeGeofence(Context ctx, MessangiGeofence geofence, Workspace workspace) {

        try {
            File rootDir = new File(getGeofencesDirectory(ctx, workspace));
            if (!rootDir.exists()) {
                throw new FileNotFoundException("Can't create inbox dir");
            }
            File file = new File(rootDir.getAbsolutePath() + Constants.SPACER + geofence.getId());
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(geofence.toJSON().getBytes());
            fos.close();
        } catch (Exception e) {
            MessangiLog.error("ERROR: " + e.getMessage(), e);

        }

    }

    /**
     * Returns true only when a file whose name starts with the id was deleted. Returns false when
     * no name matches or the first matching file cannot be deleted; later matches are never tried.
     */
    public static Boolean deleteStoredGeofence(Context ctx, String GeofenceID, Workspace workspace) {
        File[] files = new File[0];
        try {
            files = getFiles(getGeofencesDirectory(ctx, workspace));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        for (File file : files) {
            if (file.getName().startsWith(GeofenceID)) {
                if (file.delete()) {
                    return true;
                } else return false;
            }
        }
        return false;
    }

    /**
     * Same read rules as geofences: empty files are deleted, unparseable ones logged, and folder
     * errors give an empty list.
     */
    public static List<MessangiBeacon> getStoredBeacons(Context ctx, Workspace workspace) {
        File[] files = new File[0];
        try {
            files = getFiles(getBeaconsDirectory(ctx, workspace));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        ArrayList<MessangiBeacon> beacons = new ArrayList<MessangiBeacon>(files.length);
        for (File file : files) {
            try {
                String json = new String(readFile(file.getAbsolutePath()));
                if (json.length() > 0) {
                    MessangiBeacon beacon = MessangiBeacon.fromJson(json);
                    beacons.add(beacon);
                } else {
                    file.delete();
                }
            } catch (Exception e) {
                MessangiLog.error("ERROR: " + e.getMessage(), e);

            }
        }
        return beacons;
    }

    /**
     * Same replace-all rule as storeGeofences, but files are named by region id rather than by an
     * id field.
     */
    public static void storeBeacons(Context ctx, List<MessangiBeacon> beacons, Workspace workspace) {
        if (beacons == null) {
            return;
        }

        try {

            File rootDir = new File(getBeaconsDirectory(ctx, workspace));
            if (!rootDir.exists()) {
                throw new FileNotFoundException("Can't create inbox dir");
            }
            File[] files = getFiles(getBeaconsDirectory(ctx, workspace));
            ArrayList<String> beaconIDs = new ArrayList<String>();
            for (MessangiBeacon beacon : beacons) {
                beaconIDs.add(beacon.getRegionId());
                File newFile = new File(rootDir.getAbsolutePath() + Constants.SPACER + beacon.getRegionId());
                FileOutputStream fos = new FileOutputStream(newFile);
                fos.write(beacon.toJSON().getBytes());
                fos.close();
            }
            try {
                for (File file : files) {
                    if (beaconIDs.indexOf(file.getName()) == -1) {
                        if (!file.delete()) {
                            throw new Exception();
                        }
                    }
                }
            } catch (Exception e) {
                MessangiLog.error("ERROR: " + e.getMessage(), e);

            }
        } catch (Exception e) {
            MessangiLog.error("ERROR: " + e.getMessage(), e);

        }

    }

    /**
     * Adds or replaces one beacon under its region id, leaving the rest of the folder unchanged.
     */
    public static void storeBeacon(Context ctx, MessangiBeacon beacon, Workspace workspace) {
        try {
            File rootDir = new File(getBeaconsDirectory(ctx, workspace));
            if (!rootDir.exists()) {
                throw new FileNotFoundException("Can't create inbox dir");
            }
            File file = new File(rootDir.getAbsolutePath() + Constants.SPACER + beacon.getRegionId());
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(beacon.toJSON().getBytes());
            fos.close();
        } catch (Exception e) {
            MessangiLog.error("ERROR: " + e.getMessage(), e);

        }

    }

    /**
     * The stored file names are region ids, so BeaconID must be a region id prefix for anything to
     * match.
     */
    public static Boolean deleteStoredBeacon(Context ctx, String BeaconID, Workspace workspace) {
        File[] files = new File[0];
        try {
            files = getFiles(getBeaconsDirectory(ctx, workspace));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        for (File file : files) {
            if (file.getName().startsWith(BeaconID)) {
                if (file.delete()) {
                    return true;
                } else return false;
            }
        }
        return false;
    }


    /**
     * Returns a raw List that holds only MessangiBeacon objects read from the given type's folder,
     * with the same rules for empty and unparseable files as the other readers.
     */
    public static List getStoredWifiBeacons(Context context, Workspace workspace, String type) {
        File[] files = new File[0];
        try {
            files = getFiles(getWifiBeaconsDirectory(context, workspace, type));

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        ArrayList<MessangiBeacon> beacons = new ArrayList<MessangiBeacon>(files.length);
        for (File file : files) {
            try {
                String json = new String(readFile(file.getAbsolutePath()));
                if (json.length() > 0) {
                    MessangiBeacon beacon = MessangiBeacon.fromJson(json);
                    beacons.add(beacon);
                } else {
                    file.delete();
                }
            } catch (Exception e) {
                MessangiLog.error("ERROR: " + e.getMessage(), e);

            }
        }
        return beacons;
    }


    /**
     * Same replace-all rule as storeBeacons, keyed by region id, in this type's own folder.
     */
    public static void storeWifiBeacons(Context ctx, List beacons, Workspace workspace, String beaconType) {
        if (beacons == null) {
            return;
        }

        try {

            File rootDir = new File(getWifiBeaconsDirectory(ctx, workspace, beaconType));
            if (!rootDir.exists()) {
                throw new FileNotFoundException("Can't create inbox dir");
            }
            File[] files = getFiles(getWifiBeaconsDirectory(ctx, workspace, beaconType));
            ArrayList<String> beaconIDs = new ArrayList<String>();
            for (Object item : beacons) {
                // An element that is not a MessangiBeacon throws ClassCastException; the outer
                // catch then logs it after earlier items were written and before any stale files
                // are removed.
                MessangiBeacon beacon = (MessangiBeacon) item;
                beaconIDs.add(beacon.getRegionId());
                File newFile = new File(rootDir.getAbsolutePath() + Constants.SPACER + beacon.getRegionId());
                FileOutputStream fos = new FileOutputStream(newFile);
                fos.write(beacon.toJSON().getBytes());
                fos.close();
            }
            try {
                for (File file : files) {
                    if (beaconIDs.indexOf(file.getName()) == -1) {
                        if (!file.delete()) {
                            throw new Exception();
                        }
                    }
                }
            } catch (Exception e) {
                MessangiLog.error("ERROR: " + e.getMessage(), e);

            }
        } catch (Exception e) {
            MessangiLog.error("ERROR: " + e.getMessage(), e);

        }

    }


    /**
     * Subscriptions are stored per workspace, one file per subscription id.
     */
    public static List<SubscriptionVO> getStoredSubscriptions(Context ctx, Workspace workspace) {
        File[] files = new File[0];
        try {
            files = getFiles(getSubscriptionsDirectory(ctx, workspace));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        ArrayList<SubscriptionVO> subscriptions = new ArrayList<SubscriptionVO>(files.length);
        for (File file : files) {
            try {
                String json = new String(readFile(file.getAbsolutePath()));
                if (json.length() > 0) {
                    SubscriptionVO subscription = SubscriptionVO.fromJSON(json);
                    subscriptions.add(subscription);
                } else {
                    file.delete();
                }
            } catch (Exception e) {
                MessangiLog.error("ERROR: " + e.getMessage(), e);

            }
        }
        return subscriptions;
    }

    /**
     * Same replace-all rule as storeGeofences, keyed by getSubId, so an empty list clears all
     * stored subscriptions of the workspace.
     */
    public static void storeSubscriptions(Context ctx, List<SubscriptionVO> subscriptions, Workspace workspace) {
        if (subscriptions == null) {
            return;
        }
        try {

            File rootDir = new File(getSubscriptionsDirectory(ctx, workspace));
            if (!rootDir.exists()) {
                throw new FileNotFoundException("Can't create inbox dir");
            }
            File[] files = getFiles(getSubscriptionsDirectory(ctx, workspace));
            ArrayList<String> subscriptionIDs = new ArrayList<String>();
            for (SubscriptionVO subscription : subscriptions) {
                subscriptionIDs.add(subscription.getSubId());
                File file = new File(rootDir.getAbsolutePath() + Constants.SPACER + subscription.getSubId());
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(subscription.toJSON().getBytes());
                fos.close();
            }
            try {
                for (File file : files) {
                    if (subscriptionIDs.indexOf(file.getName()) == -1) {
                        if (!file.delete()) {
                            throw new Exception();
                        }
                    }
                }
            } catch (Exception e) {
                MessangiLog.error("ERROR: " + e.getMessage(), e);

            }
        } catch (Exception e) {
            MessangiLog.error("ERROR: " + e.getMessage(), e);


        }
    }

    /**
     * Reads the workspace list from the root folder, shared by all workspaces; empty files are
     * deleted and unparseable ones skipped.
     */
    public static List<Workspace> getStoredWorkspaces(Context ctx) {
        File[] files = new File[0];
        try {
            files = getFiles(getSubscribedWorkspaceDirectory(ctx));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        ArrayList<Workspace> workspaces = new ArrayList<>(files.length);
        for (File file : files) {
            try {
                String json = new String(readFile(file.getAbsolutePath()));
                if (json.length() > 0) {
                    Workspace workspace = Workspace.fromJSON(json);
                    workspaces.add(workspace);
                } else {
                    file.delete();
                }
            } catch (Exception e) {
                MessangiLog.error("ERROR: " + e.getMessage(), e);

            }
        }
        return workspaces;
    }

    /**
     * Files are named by publicKey, the same key that names each workspace's data directory;
     * removing a workspace file here does not remove that directory or its contents.
     */
    public static void storeWorkspaces(Context ctx, List<Workspace> workspaces) {
        if (workspaces == null) {
            return;
        }
        try {

            File rootDir = new File(getSubscribedWorkspaceDirectory(ctx));
            if (!rootDir.exists()) {
                throw new FileNotFoundException("Can't create inbox dir");
            }
            File[] files = getFiles(getSubscribedWorkspaceDirectory(ctx));
            ArrayList<String> workspacesIDs = new ArrayList<String>();
            for (Workspace workspace : workspaces) {
                workspacesIDs.add(workspace.publicKey);
                File file = new File(rootDir.getAbsolutePath() + Constants.SPACER + workspace.publicKey);
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(workspace.toJSON().getBytes());
                fos.close();
            }
            try {
                for (File file : files) {
                    if (workspacesIDs.indexOf(file.getName()) == -1) {
                        if (!file.delete()) {
                            throw new Exception();
                        }
                    }
                }
            } catch (Exception e) {
                MessangiLog.error("ERROR: " + e.getMessage(), e);

            }
        } catch (Exception e) {
            MessangiLog.error("ERROR: " + e.getMessage(), e);

        }
    }
}
