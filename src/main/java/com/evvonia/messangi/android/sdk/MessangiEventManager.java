/*
 * Routes one incoming push event to the SDK part that handles its type. It reads the type,
 * content, subject and clientId entries from the event. It then finds the subscribed workspace
 * whose public key matches clientId. Each handled type is logged through that workspace's
 * analytics. Then the handler either broadcasts an explicit Intent to a receiver, stores tracking
 * preferences, or fetches unread messages. Each broadcast carries the action
 * "com.evvonia.messangi.android.sdk." plus the type and a publicKey extra. Failures are reported
 * as crash events rather than thrown to the caller.
 */
package com.evvonia.messangi.android.sdk;

import android.content.Context;
import android.content.Intent;

import com.evvonia.messangi.android.sdk.analytics.MessangiAnalytics;
import com.evvonia.messangi.android.sdk.beacons.BeaconUpdaterReceiver;
import com.evvonia.messangi.android.sdk.beacons.MessangiBeaconManager;
import com.evvonia.messangi.android.sdk.commons.MessangiLog;
import com.evvonia.messangi.android.sdk.entities.MessangiEvent;
import com.evvonia.messangi.android.sdk.geofences.GeofenceUpdateReceiver;
import com.evvonia.messangi.android.sdk.geofences.MessangiGeofenceManager;
import com.evvonia.messangi.android.sdk.location.LocationUpdateReceiver;
import com.evvonia.messangi.android.sdk.notifications.NotificationUpdateReceiver;

public class MessangiEventManager {

  private static final String TAG = "MessangiEventManager";

  /**
   * Static entry point with no return value; the caller learns nothing about success, because
   * every problem below ends in an analytics crash event.
   */
  public static void onEventReceived(final Context context, MessangiEvent messangiEvent) {
    final String msgType;
    final String msgBody;
    String msgSubject;
    String transactionId;
    final Workspace workspace;

    msgType = messangiEvent.getData("type");
    msgBody = messangiEvent.getData("content");
    msgSubject = messangiEvent.getData("subject");
    transactionId = messangiEvent.getData("clientId");
    MessangiLog.debug(TAG, "Event Received: " + messangiEvent.toString());

    // Subject is not required and may reach logEvent as null, but type, content and clientId must
    // all be present.
    if (transactionId != null && msgType != null && msgBody != null) {
      workspace = MessangiApp.getInstance().findSubscribedWorkspace(transactionId);
      // An event for a workspace that is not subscribed is dropped and reported as a
      // NullPointerException crash event; nothing is thrown.
      if (workspace == null) {
        MessangiAnalytics.getInstances()
            .crashEvent(
                new NullPointerException(
                    "onEventReceived: NOT REGISTER WORKSPACE with publicKey:" + transactionId));
      } else {
        MessangiLog.debug(TAG, "onEventReceived: Workspace: " + workspace.toJSON());
        final MessangiAnalytics analytics = MessangiAnalytics.getInstances(workspace);
        try {
          MessangiLog.debug(
              "On event. ("
                  + msgType
                  + ") Campaign: "
                  + msgSubject
                  + " Message: "
                  + msgBody
                  + " from: "
                  + messangiEvent.getFrom());
          final Intent intent;
          // Types not listed here fall out of the switch without any logging or action.
          switch (msgType) {
            case "GEO_PUSH":
            case "GEOPUSH":
              {
                // Logging happens before the body is parsed, so a GEOPUSH with a short body is
                // still counted even though no broadcast follows.
                analytics.logEvent(msgType, msgBody, msgSubject);
                // The body is colon-separated and needs at least five fields; field 0 is not used.
                // For "x:17:10.5:-66.9:200" the extras are geopushId 17, latitude 10.5, longitude
                // -66.9 and radius 200. Fewer fields raise an index error that the outer catch
                // reports.
                String[] parts = msgBody.split(":");
                intent = new Intent(context, NotificationUpdateReceiver.class);
                intent.setAction("com.evvonia.messangi.android.sdk." + msgType);
                intent.putExtra("publicKey", transactionId);
                intent.putExtra("geopushId", parts[1]);
                intent.putExtra("latitude", parts[2]);
                intent.putExtra("longitude", parts[3]);
                intent.putExtra("radius", parts[4]);
                context.sendBroadcast(intent);
                break;
              }
            case "TRACK_USER":
              {
                analytics.logEvent(msgType, msgBody, msgSubject);

                boolean trackingUser;
                String[] splits;
                splits = msgBody.split(":");

                // For "abc:true" this saves identifier abc and tracking true. For "abc" alone the
                // identifier is still saved, then reading splits[1] fails and tracking becomes
                // false. Boolean.valueOf gives false for any text other than "true", ignoring
                // case.
                try {
                  Preferences.getInstance(context).saveValue("trackingIdentifier", splits[0]);
                  trackingUser = Boolean.valueOf(splits[1]);
                } catch (Exception ex) {
                  trackingUser = false;
                }
                // The workspace and the flag are saved whatever the parse outcome, so the last
                // TRACK_USER event decides both.
                Preferences.getInstance(context).saveValue("trackingWorkspace", workspace.getPublicKey());
                Preferences.getInstance(context).saveValue("trackingUser", trackingUser);

                break;
              }
            case "TXT_MSG":
            case "GEOFENCE":
            case "BEACON":
              {
                analytics.logEvent(msgType, msgBody, msgSubject);
                // These types carry no payload to parse; the event is logged and the
                // unread-message fetch is started.
                MessangiApp.getInstance().getUnreadMessages();
                break;
              }
            case "CRT_BEACON":
            case "UPDT_BEACON":
              {
                try {
                  // Needs at least eight fields, and the eighth is logged in place of the subject.
                  // info[7] is evaluated before logEvent runs, so a short body skips logging and
                  // goes straight to the resync.
                  String[] info = msgBody.split(":");
                  analytics.logEvent(msgType, msgBody, info[7]);
                  Intent beaconsUpdater = new Intent(context, BeaconUpdaterReceiver.class);
                  beaconsUpdater.setAction("com.evvonia.messangi.android.sdk." + msgType);
                  beaconsUpdater.putExtra("publicKey", transactionId);
                  beaconsUpdater.putExtra("beaconInfo", msgBody);
                  context.sendBroadcast(beaconsUpdater);
                } catch (Exception ex) {
                  // Malformed payload: fall back to a full resync
                  MessangiBeaconManager.getInstance(workspace).synchronize();
                }
                break;
              }
            case "DLT_BEACON":
              {
                analytics.logEvent(msgType, msgBody, msgSubject);
                Intent beaconsUpdater = new Intent(context, BeaconUpdaterReceiver.class);
                beaconsUpdater.setAction("com.evvonia.messangi.android.sdk." + msgType);
                beaconsUpdater.putExtra("publicKey", transactionId);
                // The whole body is passed as the id of the beacon to delete.
                beaconsUpdater.putExtra("beaconId", msgBody);
                context.sendBroadcast(beaconsUpdater);
                break;
              }
            case "CRT_REGION":
            case "UPDT_REGION":
              {
                try {
                  String[] info = msgBody.split(":");
                  // Regions need at least six fields, and the sixth is logged as the subject. A
                  // short body fails before logging, as with beacons.
                  analytics.logEvent(msgType, msgBody, info[5]);
                  Intent geofenceUpdater = new Intent(context, GeofenceUpdateReceiver.class);
                  geofenceUpdater.setAction("com.evvonia.messangi.android.sdk." + msgType);
                  geofenceUpdater.putExtra("publicKey", transactionId);
                  geofenceUpdater.putExtra("geofenceInfo", msgBody);
                  context.sendBroadcast(geofenceUpdater);
                } catch (Exception ex) {
                  // Malformed payload: fall back to a full resync
                  MessangiGeofenceManager.getInstances(workspace).synchronize();
                }
                break;
              }
            case "DLT_REGION":
              {
                analytics.logEvent(msgType, msgBody, msgSubject);
                Intent geofenceUpdater = new Intent(context, GeofenceUpdateReceiver.class);
                geofenceUpdater.setAction("com.evvonia.messangi.android.sdk." + msgType);
                geofenceUpdater.putExtra("publicKey", transactionId);
                // The whole body is passed as the id of the geofence to delete.
                geofenceUpdater.putExtra("geofenceId", msgBody);
                context.sendBroadcast(geofenceUpdater);
                break;
              }
            // GEO_LOC is accepted but neither logged nor acted on.
            case "GEO_LOC":
              {
                break;
              }
            case "GET_LOC":
              {
                analytics.logEvent(msgType, msgBody, msgSubject);
                Intent userLocation = new Intent(context, LocationUpdateReceiver.class);
                userLocation.setAction("com.evvonia.messangi.android.sdk." + msgType);
                userLocation.putExtra("publicKey", transactionId);
                // The body is forwarded unparsed as the location request.
                userLocation.putExtra("requestLocation", msgBody);
                context.sendBroadcast(userLocation);
                break;
              }
          }
        } catch (Exception ex) {
          // Catches any exception from the handlers above that their own try blocks do not absorb,
          // for example GEOPUSH index errors, and reports it to this workspace's analytics.
          analytics.crashEvent(ex);
        }
      }
    } else {
      // Reached when type, content or clientId is missing; no workspace is known yet, so the
      // default analytics instance gets the report.
      MessangiAnalytics.getInstances()
          .crashEvent(new NullPointerException("onEventReceived: No Available Payload"));
    }
  }
}
