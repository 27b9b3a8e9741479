/*
 * Bridges a web layer to GPS tracking, camera capture and a local SQLite queue of complaints
 * waiting to be uploaded, keyed by staff ID. startLocation registers a continuous GPS listener,
 * and every fix it delivers is stored in latestLocation and emitted as a "location" event.
 * freshLocation answers from that cached fix or parks the call until a usable fix arrives or 20 s
 * pass, so startLocation must succeed first. capture returns a bare photo file name with a
 * preview, and save validates a complaint against its photos and the current fix before Store
 * persists it. list, uploadBytes, mark and remove then drive each row through its sync states and
 * delete photo files that no row references any more.
 */
package com.dalmerix.cleanlinesstts;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The aliases "location" and "camera" are the names later passed to requestPermissionForAlias.
 */
@CapacitorPlugin(name = "Evidence", permissions = {@Permission(alias = "location", strings = Manifest.permission.ACCESS_FINE_LOCATION), @Permission(alias = "camera", strings = Manifest.permission.CAMERA)})
public class EvidencePlugin extends Plugin {
    // This is 120 seconds in nanoseconds. It is compared against the elapsed-realtime clock, so
    // changes to the wall clock do not affect the age check.
    private static final long MAX_LOCATION_AGE_NANOS = 120_000_000_000L;
    // This is how long freshLocation keeps a call parked before rejecting it.
    private static final long FRESH_LOCATION_WAIT_MS = 20_000L;
    // The freshLocation body, its timeout and the location listeners all run on the main looper.
    // This keeps the fresh-fix wait state on one thread.
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LocationManager locationManager;
    private LocationListener listener;
    private LocationListener singleFixListener;
    private Runnable freshLocationTimeout;
    // Volatile because it is written by listener callbacks and read elsewhere, for example in save
    // and cameraResult.
    private volatile Location latestLocation;
    // Holds at most one parked freshLocation call. It is finished through cancelFreshLocation or
    // publishLocation, both of which clear the wait first.
    private PluginCall pendingFreshLocation;
    private Store store;

    // The database helper is created on first use, not when the plugin loads.
    private Store db() {
        if (store == null) store = new Store(getContext());
        return store;
    }

    @PluginMethod
    public void startLocation(PluginCall call) {
        // When permission is missing, Capacitor keeps the call and resumes in locationPermission
        // after the prompt.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissionForAlias("location", call, "locationPermission");
            return;
        }
        beginLocation(call);
    }

    @PermissionCallback
    private void locationPermission(PluginCall call) {
        // Checks the permission again because the user may have denied the prompt.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            call.reject("Precise location permission is required.");
            return;
        }
        beginLocation(call);
    }

    private void beginLocation(PluginCall call) {
        locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        // When GPS is off, no listener is registered. A later freshLocation then rejects because
        // listener is still null, unless an earlier start left one in place.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            call.reject("Turn on device GPS to continue.");
            return;
        }
        // Removes the previous listener so that repeated startLocation calls do not stack
        // subscriptions.
        if (listener != null) locationManager.removeUpdates(listener);
        listener = new LocationListener() {
            @Override public void onLocationChanged(Location location) { publishLocation(location); }
            // Clears the cached fix so that save and freshLocation stop accepting it. It then
            // rejects any parked wait and emits the error event.
            @Override public void onProviderDisabled(String provider) {
                latestLocation = null;
                cancelFreshLocation("Turn on device GPS to continue.");
                publishLocationError("Turn on device GPS to continue.");
            }
            // An empty message tells listeners that the GPS error has cleared.
            @Override public void onProviderEnabled(String provider) { publishLocationError(""); }
        };
        try {
            // Requests updates from GPS only, with a minimum interval of 1000 ms and a minimum
            // distance of 0 m, so every fix is delivered. Callbacks run on the main looper.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, listener, Looper.getMainLooper());
            call.resolve();
        } catch (SecurityException error) {
            call.reject("Precise location permission is required.");
        }
    }

    private void publishLocation(Location location) {
        latestLocation = location;
        notifyListeners("location", locationData(location));
        // Every fix, including a mock one, is cached and emitted with its mock flag. Only after
        // that does a mock fix reject a parked wait instead of being skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? location.isMock() : location.isFromMockProvider()) {
            cancelFreshLocation("Mock location rejected.");
            return;
        }
        // A fix with 40 m accuracy, for example, is not usable, so the wait goes on until a better
        // fix arrives or the timeout fires.
        if (pendingFreshLocation != null && usableForSubmission(location)) {
            // The call is copied before clearFreshLocationWait sets the field to null.
            PluginCall call = pendingFreshLocation;
            clearFreshLocationWait();
            call.resolve(locationData(location));
        }
    }

    private JSObject locationData(Location location) {
        JSObject data = new JSObject();
        data.put("latitude", location.getLatitude());
        data.put("longitude", location.getLongitude());
        // Uses -1 when the fix carries no accuracy.
        data.put("accuracyMeters", location.hasAccuracy() ? location.getAccuracy() : -1d);
        // This is wall-clock time, whereas the freshness check uses elapsed realtime.
        data.put("capturedAt", location.getTime());
        data.put("mock", Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? location.isMock() : location.isFromMockProvider());
        return data;
    }

    // Accepts only real, accurate (<= 25 m) and recent GPS fixes.
    private boolean usableForSubmission(Location location) {
        // Besides the accuracy limit, a fix needs finite coordinates within ±90/±180, a positive
        // timestamp and no mock flag.
        if (location == null || !location.hasAccuracy() || !Double.isFinite(location.getLatitude()) || !Double.isFinite(location.getLongitude())
            || Math.abs(location.getLatitude()) > 90 || Math.abs(location.getLongitude()) > 180
            || location.getAccuracy() < 0 || location.getAccuracy() > 25 || location.getTime() <= 0
            || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? location.isMock() : location.isFromMockProvider())) return false;
        // Example: a fix taken at elapsed 1,000 s and checked at 1,090 s has an age of 90e9 ns and
        // passes. Checked at 1,130 s it fails. A negative age means a timestamp ahead of the
        // clock, and that also fails.
        long age = SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos();
        return age >= 0 && age <= MAX_LOCATION_AGE_NANOS;
    }

    @PluginMethod
    public void freshLocation(PluginCall call) {
        // The whole body is posted to the main thread so that these checks and the update to
        // pendingFreshLocation happen on the thread that runs the listeners and the timeout.
        mainHandler.post(() -> {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                call.reject("Precise location permission is required.");
            } else if (locationManager == null || listener == null || !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                call.reject("Turn on device GPS to continue.");
            } else if (pendingFreshLocation != null) {
                call.reject("Already waiting for a GPS fix.");
            } else if (usableForSubmission(latestLocation)) {
                call.resolve(locationData(latestLocation));
            } else {
                pendingFreshLocation = call;
                // If a fix arrives first, clearFreshLocationWait removes this timeout before it
                // fires.
                freshLocationTimeout = () -> cancelFreshLocation("Could not obtain a fresh GPS fix. Keep GPS on and try again.");
                mainHandler.postDelayed(freshLocationTimeout, FRESH_LOCATION_WAIT_MS);
                // The one-shot listener feeds the same publishLocation path. Whichever listener
                // delivers a usable fix first resolves the call.
                singleFixListener = new LocationListener() {
                    @Override public void onLocationChanged(Location location) { publishLocation(location); }
                };
                try {
                    locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, singleFixListener, Looper.getMainLooper());
                } catch (SecurityException error) {
                    cancelFreshLocation("Precise location permission is required.");
                }
            }
        });
    }

    private void clearFreshLocationWait() {
        // Removes the timeout and the one-shot listener before clearing the fields, so that
        // neither can act on a later wait.
        if (freshLocationTimeout != null) mainHandler.removeCallbacks(freshLocationTimeout);
        if (locationManager != null && singleFixListener != null) locationManager.removeUpdates(singleFixListener);
        singleFixListener = null;
        freshLocationTimeout = null;
        pendingFreshLocation = null;
    }

    private void cancelFreshLocation(String message) {
        // Does nothing when no call is waiting. This lets provider loss, mock fixes, stop and
        // destroy call it unconditionally.
        if (pendingFreshLocation == null) {
            return;
        }
        PluginCall call = pendingFreshLocation;
        clearFreshLocationWait();
        call.reject(message);
    }

    private void publishLocationError(String message) { JSObject data = new JSObject(); data.put("message", message); notifyListeners("locationError", data); }

    @PluginMethod
    public void stopLocation(PluginCall call) {
        // The cancel is posted to the main thread, which owns the wait state. The continuous
        // listener is removed right away on the calling thread.
        mainHandler.post(() -> cancelFreshLocation("Location monitoring stopped."));
        if (locationManager != null && listener != null) locationManager.removeUpdates(listener);
        listener = null;
        latestLocation = null;
        call.resolve();
    }

    @PluginMethod
    public void capture(PluginCall call) {
        Integer sequence = call.getInt("sequence");
        // Only slots 1 and 2 exist, matching photo1 and photo2. A bad sequence is rejected before
        // any permission prompt.
        if (sequence == null || sequence != 1 && sequence != 2) { call.reject("Invalid photo sequence."); return; }
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissionForAlias("camera", call, "cameraPermission");
            return;
        }
        launchCamera(call);
    }

    @PermissionCallback
    private void cameraPermission(PluginCall call) {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            call.reject("Camera permission is required.");
            return;
        }
        launchCamera(call);
    }

    private void launchCamera(PluginCall call) {
        // The camera activity is expected to return "path" and "capturedAt" extras. Its result is
        // routed to cameraResult with the saved call.
        startActivityForResult(call, new Intent(getContext(), EvidenceCameraActivity.class), "cameraResult");
    }

    @ActivityCallback
    private void cameraResult(PluginCall call, ActivityResult result) {
        if (call == null) return;
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            call.reject("Capture cancelled.");
            return;
        }
        Intent data = result.getData();
        File file = new File(data.getStringExtra("path"));
        // The same limit of 1 to 350000 bytes is applied again in checkPhoto and uploadBytes.
        if (!privateFile(file) || !file.isFile() || file.length() < 1 || file.length() > 350000) {
            call.reject("Photo size is invalid.");
            return;
        }
        try {
            JSObject payload = new JSObject();
            // Only the bare file name is returned. discard, preview and save rebuild the full path
            // under the files directory through named().
            payload.put("path", file.getName());
            payload.put("preview", "data:image/jpeg;base64," + Base64.encodeToString(readPhoto(file), Base64.NO_WRAP));
            payload.put("sizeBytes", file.length());
            // Defaults to 0 when the activity did not supply a capture time.
            payload.put("capturedAt", data.getLongExtra("capturedAt", 0L));
            payload.put("sequence", call.getInt("sequence"));
            // Uses whatever fix arrived last, without the usableForSubmission check. Accuracy and
            // the mock flag are passed through, and the key is left out when no fix is cached.
            if (latestLocation != null) {
                JSObject captureLocation = new JSObject();
                captureLocation.put("latitude", latestLocation.getLatitude());
                captureLocation.put("longitude", latestLocation.getLongitude());
                captureLocation.put("accuracyMeters", latestLocation.hasAccuracy() ? latestLocation.getAccuracy() : -1d);
                captureLocation.put("capturedAt", latestLocation.getTime());
                captureLocation.put("mock", Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? latestLocation.isMock() : latestLocation.isFromMockProvider());
                payload.put("locationAtCapture", captureLocation);
            }
            call.resolve(payload);
        } catch (Exception error) {
            call.reject("Could not read photo.");
        }
    }

    // Only evidence JPEGs stored directly in the app's private files directory qualify.
    private boolean privateFile(File file) {
        try {
            // Canonical paths resolve ".." and links. For example, "sub/evidence_1.jpg" has the
            // parent files/sub and fails. A path with no parent throws, which the catch turns into
            // false.
            return file.getCanonicalFile().getParentFile().equals(getContext().getFilesDir().getCanonicalFile())
                && file.getName().startsWith("evidence_") && file.getName().endsWith(".jpg");
        } catch (Exception error) {
            return false;
        }
    }

    private byte[] readPhoto(File file) throws IOException {
        // Reads the whole file into memory in 8 KB chunks. Try-with-resources closes both streams
        // on every exit.
        try (FileInputStream input = new FileInputStream(file); ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            byte[] data = new byte[8192];
            int count;
            while ((count = input.read(data)) != -1) buffer.write(data, 0, count);
            return buffer.toByteArray();
        }
    }

    private File named(String path) {
        // A null path becomes an empty child name. Every caller screens the resulting File with
        // privateFile.
        return new File(getContext().getFilesDir(), path == null ? "" : path);
    }

    @PluginMethod
    public void discard(PluginCall call) {
        File file = named(call.getString("path"));
        // A photo referenced by any stored complaint, from any staff, cannot be discarded. Only
        // captures that were never saved can go.
        if (!privateFile(file) || db().referenced(file.getName())) {
            call.reject("Photo cannot be removed.");
            return;
        }
        // A file that is already missing counts as removed.
        if (file.exists() && !file.delete()) {
            call.reject("Could not remove photo.");
            return;
        }
        call.resolve();
    }

    @PluginMethod
    public void preview(PluginCall call) {
        Integer staffId = call.getInt("staffId");
        File file = named(call.getString("path"));
        // Only photos attached to one of this staff's stored complaints can be previewed. Unsaved
        // captures got their preview from capture instead.
        if (staffId == null || !privateFile(file) || !db().ownedPhoto(staffId, file.getName())) {
            call.reject("Photo unavailable.");
            return;
        }
        try {
            JSObject payload = new JSObject();
            payload.put("preview", "data:image/jpeg;base64," + Base64.encodeToString(readPhoto(file), Base64.NO_WRAP));
            call.resolve(payload);
        } catch (Exception error) {
            call.reject("Photo unavailable.");
        }
    }

    @PluginMethod
    public void save(PluginCall call) {
        Integer staffId = call.getInt("staffId");
        JSObject source = call.getObject("complaint");
        // The staffId argument must be at least 1 and must equal the staffId inside the complaint.
        if (staffId == null || staffId < 1 || source == null || !staffId.equals(source.getInteger("staffId"))) {
            call.reject("Staff ownership mismatch.");
            return;
        }
        try {
            String uuid = source.getString("clientComplaintUUID");
            // A missing or malformed UUID throws, and the catch below turns that into a rejection.
            UUID.fromString(uuid);
            // The complaintId key must be present and explicitly null, since get throws when the
            // key is absent. Only complaints in the "Pending" state are accepted.
            if (!"Pending".equals(source.getString("syncStatus")) || source.get("complaintId") != JSONObject.NULL) throw new Exception();
            // Reads the volatile field once so that the fix that is validated is the same fix that
            // is stored.
            Location location = latestLocation;
            // Saving requires a usable fix and GPS still enabled at save time, not only at capture
            // time.
            if (!usableForSubmission(location) || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || locationManager == null || !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) throw new Exception();
            Integer area = source.getInteger("areaId");
            String remarks = source.getString("remarks");
            // Remarks must be 1 to 500 characters long and not blank.
            if (area == null || area < 1 || remarks == null || remarks.trim().isEmpty() || remarks.length() > 500) throw new Exception();
            JSObject photo1 = source.getJSObject("photo1"), photo2 = source.getJSObject("photo2");
            // photo1 is required and photo2 is optional. checkPhoto also requires each declared
            // size to match the file on disk.
            if (photo1 == null || !checkPhoto(photo1) || (photo2 != null && !checkPhoto(photo2))) throw new Exception();
            // Identity fields are overwritten with the validated values instead of keeping what
            // the caller sent.
            photo1.put("complaintUUID", uuid); photo1.put("staffId", staffId); photo1.put("sequence", 1);
            if (photo2 != null) { photo2.put("complaintUUID", uuid); photo2.put("staffId", staffId); photo2.put("sequence", 2); }
            // Previews are removed so that base64 image data is never stored in the payload.
            photo1.remove("preview"); source.put("photo1", photo1);
            if (photo2 != null) { photo2.remove("preview"); source.put("photo2", photo2); }
            JSObject loc = new JSObject();
            loc.put("latitude", location.getLatitude()); loc.put("longitude", location.getLongitude());
            // The mock flag is written as false because usableForSubmission already rejected mock
            // fixes.
            loc.put("accuracyMeters", location.getAccuracy()); loc.put("capturedAt", location.getTime()); loc.put("mock", false);
            // createdAt is the save time in milliseconds and replaces any value sent by the
            // caller.
            source.put("location", loc); source.put("createdAt", System.currentTimeMillis());
            // Store.save throws when the UUID belongs to another staff or is already Uploading or
            // Uploaded.
            db().save(staffId, uuid, source.toString(), photo1.getString("path"), photo2 == null ? null : photo2.getString("path"));
            call.resolve();
        } catch (Exception error) {
            call.reject("Could not save pending complaint.");
        }
    }

    private boolean checkPhoto(JSObject photo) {
        File file = named(photo.getString("path"));
        try {
            // A missing sizeBytes makes getLong throw, and the catch turns that into false.
            return privateFile(file) && file.isFile() && file.length() > 0 && file.length() <= 350000
                && file.length() == photo.getLong("sizeBytes");
        } catch (Exception error) {
            return false;
        }
    }

    @PluginMethod
    public void list(PluginCall call) {
        Integer staffId = call.getInt("staffId");
        if (staffId == null || staffId < 1) { call.reject("Staff required."); return; }
        JSObject data = new JSObject();
        // Rows come back newest first, ordered by rowid.
        data.put("complaints", db().list(staffId));
        call.resolve(data);
    }

    @PluginMethod
    public void remove(PluginCall call) {
        Integer staffId = call.getInt("staffId");
        String uuid = call.getString("uuid");
        // Fails for another staff's UUID, an unknown UUID, or a row that is Uploading or Uploaded.
        if (staffId == null || uuid == null || !db().remove(staffId, uuid)) { call.reject("Pending complaint unavailable."); return; }
        call.resolve();
    }

    @PluginMethod
    public void uploadBytes(PluginCall call) {
        // The "slot" argument chooses which photo is read.
        Integer staffId = call.getInt("staffId"), sequence = call.getInt("slot");
        String uuid = call.getString("uuid");
        if (staffId == null || uuid == null || sequence == null || sequence != 1 && sequence != 2) {
            call.reject("Evidence unavailable.");
            return;
        }
        // photoFor returns null for unknown or Uploaded rows. The path == null test below then
        // rejects the request.
        String path = db().photoFor(staffId, uuid, sequence);
        File file = named(path);
        if (path == null || !privateFile(file) || !file.isFile() || file.length() < 1 || file.length() > 350000) {
            call.reject("Evidence unavailable.");
            return;
        }
        try {
            JSObject data = new JSObject();
            data.put("base64", Base64.encodeToString(readPhoto(file), Base64.NO_WRAP));
            call.resolve(data);
        } catch (Exception error) {
            call.reject("Evidence unavailable.");
        }
    }

    @PluginMethod
    public void mark(PluginCall call) {
        Integer staffId = call.getInt("staffId");
        String uuid = call.getString("uuid"), status = call.getString("status");
        Integer complaintId = call.getInt("complaintId");
        String errorCode = call.getString("errorCode");
        // "Uploaded" must carry a positive server complaintId. The other statuses need no ID.
        if (staffId == null || uuid == null || !Arrays.asList("Pending", "Uploading", "Uploaded", "Failed").contains(status)
            || ("Uploaded".equals(status) && (complaintId == null || complaintId < 1))) {
            call.reject("Invalid sync state.");
            return;
        }
        if (!db().mark(staffId, uuid, status, complaintId, errorCode)) {
            call.reject("Complaint unavailable.");
            return;
        }
        call.resolve();
    }

    @Override
    protected void handleOnDestroy() {
        // Rejects any parked fresh-fix call and stops continuous updates before the plugin is torn
        // down.
        cancelFreshLocation("Location monitoring stopped.");
        if (locationManager != null && listener != null) locationManager.removeUpdates(listener);
        super.handleOnDestroy();
    }

    // Each row is one complaint, keyed by UUID. The payload column holds the full complaint JSON,
    // including syncStatus, and the photo columns repeat the file names so queries can match them.
    private static class Store extends SQLiteOpenHelper {
        private final File files;

        Store(Context context) {
            super(context, "pending_evidence.db", null, 1);
            // The files directory is kept for cleanup and for deleting uploaded photos.
            files = context.getFilesDir();
        }

        @Override public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE pending (uuid TEXT PRIMARY KEY, staff_id INTEGER NOT NULL, payload TEXT NOT NULL, photo1 TEXT NOT NULL, photo2 TEXT)");
            // Indexes staff_id, which list and the staff-scoped lookups filter on.
            db.execSQL("CREATE INDEX pending_staff ON pending(staff_id)");
        }

        @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

        void save(int staff, String uuid, String payload, String photo1, String photo2) throws Exception {
            SQLiteDatabase db = getWritableDatabase();
            String oldPhoto1 = null, oldPhoto2 = null;
            db.beginTransaction();
            try {
                // The existing row is read inside the transaction so that the check and the
                // replace happen together.
                try (Cursor row = db.rawQuery("SELECT staff_id, photo1, photo2, payload FROM pending WHERE uuid=?", new String[]{uuid})) {
                    if (row.moveToFirst()) {
                        String status = new JSObject(row.getString(3)).optString("syncStatus");
                        // The exception propagates to the plugin's save. The transaction ends
                        // without being marked successful, so nothing is written.
                        if (row.getInt(0) != staff || "Uploaded".equals(status) || "Uploading".equals(status)) throw new IllegalStateException();
                        oldPhoto1 = row.getString(1);
                        oldPhoto2 = row.getString(2);
                    }
                }
                ContentValues values = new ContentValues();
                values.put("uuid", uuid); values.put("staff_id", staff); values.put("payload", payload);
                values.put("photo1", photo1); values.put("photo2", photo2);
                // REPLACE overwrites an existing row with the same UUID, which allows a pending or
                // failed complaint to be saved again.
                db.insertWithOnConflict("pending", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            // Photos replaced by this save are deleted once nothing references them.
            cleanup(oldPhoto1); cleanup(oldPhoto2);
        }

        JSArray list(int staff) {
            JSArray rows = new JSArray();
            try (Cursor cursor = getReadableDatabase().rawQuery("SELECT payload FROM pending WHERE staff_id=? ORDER BY rowid DESC", new String[]{String.valueOf(staff)})) {
                while (cursor.moveToNext()) {
                    try {
                        JSObject item = new JSObject(cursor.getString(0));
                        JSObject first = item.getJSObject("photo1"), second = item.getJSObject("photo2");
                        if (first != null) { first.remove("preview"); item.put("photo1", first); }
                        if (second != null) { second.remove("preview"); item.put("photo2", second); }
                        rows.put(item);
                    } catch (Exception skip) {}
                }
            }
            return rows;
        }

        boolean referenced(String name) {
            // Matches photos in either slot for any staff.
            try (Cursor row = getReadableDatabase().rawQuery("SELECT 1 FROM pending WHERE photo1=? OR photo2=? LIMIT 1", new String[]{name, name})) {
                return row.moveToFirst();
            }
        }

        boolean ownedPhoto(int staff, String name) {
            try (Cursor row = getReadableDatabase().rawQuery("SELECT 1 FROM pending WHERE staff_id=? AND (photo1=? OR photo2=?) LIMIT 1",
                new String[]{String.valueOf(staff), name, name})) { return row.moveToFirst(); }
        }

        private void cleanup(String name) {
            // Deletes the file only when no row still references it and the name is an evidence
            // JPEG directly inside the files directory.
            if (name == null || referenced(name)) return;
            File file = new File(files, name);
            if (file.getParentFile().equals(files) && name.startsWith("evidence_") && name.endsWith(".jpg")) file.delete();
        }

        String photoFor(int staff, String uuid, int sequence) {
            try (Cursor row = getReadableDatabase().rawQuery("SELECT photo1,photo2,payload FROM pending WHERE staff_id=? AND uuid=?", new String[]{String.valueOf(staff), uuid})) {
                // Sequence 1 reads column 0 (photo1) and sequence 2 reads column 1 (photo2), which
                // can be NULL. Uploaded rows and any parse error return null.
                return row.moveToFirst() && !"Uploaded".equals(new JSObject(row.getString(2)).getString("syncStatus")) ? row.getString(sequence - 1) : null;
            } catch (Exception error) { return null; }
        }

        boolean mark(int staff, String uuid, String status, Integer complaintId, String errorCode) {
            SQLiteDatabase db = getWritableDatabase();
            String photo1 = null, photo2 = null;
            db.beginTransaction();
            try (Cursor row = db.rawQuery("SELECT payload FROM pending WHERE staff_id=? AND uuid=?", new String[]{String.valueOf(staff), uuid})) {
                // Every early return here leaves through finally without marking the transaction
                // successful, so nothing is written.
                if (!row.moveToFirst()) return false;
                JSObject payload = new JSObject(row.getString(0));
                // Uploaded is final, so no further status change is accepted after it.
                if ("Uploaded".equals(payload.getString("syncStatus"))) return false;
                if ("Uploaded".equals(status)) {
                    // Photo paths are taken from the payload JSON before it is rewritten, so they
                    // can be deleted after the commit.
                    JSObject first = payload.getJSObject("photo1"), second = payload.getJSObject("photo2");
                    if (first == null) return false;
                    photo1 = first.getString("path");
                    if (second != null) photo2 = second.getString("path");
                }
                // complaintId is kept only for Uploaded and errorCode only for Failed. Otherwise
                // each is set to JSON null, so marking a row Failed clears an earlier complaintId.
                payload.put("syncStatus", status); payload.put("complaintId", "Uploaded".equals(status) ? complaintId : JSONObject.NULL);
                payload.put("errorCode", "Failed".equals(status) ? errorCode : JSONObject.NULL);
                ContentValues values = new ContentValues();
                values.put("payload", payload.toString());
                // Exactly one row must change, or the update is treated as a failure.
                if (db.update("pending", values, "staff_id=? AND uuid=?", new String[]{String.valueOf(staff), uuid}) != 1) return false;
                db.setTransactionSuccessful();
            } catch (Exception error) {
                return false;
            } finally {
                db.endTransaction();
            }
            // Uploaded evidence no longer needs the local photo files.
            if ("Uploaded".equals(status)) {
                new File(files, photo1).delete();
                if (photo2 != null) new File(files, photo2).delete();
            }
            return true;
        }

        boolean remove(int staff, String uuid) {
            String photo1, photo2;
            try (Cursor row = getReadableDatabase().rawQuery("SELECT photo1, photo2, payload FROM pending WHERE staff_id=? AND uuid=?",
                new String[]{String.valueOf(staff), uuid})) {
                if (!row.moveToFirst()) return false;
                try {
                    String status = new JSObject(row.getString(2)).getString("syncStatus");
                    // Rows that are Uploaded or Uploading cannot be removed. Pending and Failed
                    // rows can.
                    if ("Uploaded".equals(status) || "Uploading".equals(status)) return false;
                } catch (Exception error) { return false; }
                photo1 = row.getString(0); photo2 = row.getString(1);
            }
            // The delete is scoped to this staff and UUID. A count of 1 confirms the removal
            // before the photos are cleaned up, and only if no other row references them.
            boolean deleted = getWritableDatabase().delete("pending", "staff_id=? AND uuid=?", new String[]{String.valueOf(staff), uuid}) == 1;
            if (deleted) { cleanup(photo1); cleanup(photo2); }
            return deleted;
        }
    }
}
