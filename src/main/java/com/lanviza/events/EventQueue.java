package com.lanviza.events;

import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.recorder.SessionRecorder;
import com.lanviza.engine.Session;
import com.lanviza.model.Event;
import com.lanviza.network.client.NetworkClient;
import com.lanviza.network.client.NetworkUtil;
import com.lanviza.utils.Sanitizer;
import com.lanviza.util.common.EventTimer;
import com.lanviza.utils.io.FileUtil;
import com.lanviza.util.lifecycle.Stoppable;
import com.lanviza.library.http.HttpCallback;
import com.lanviza.util.FileNameFilter;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A buffer for events to be sent out to the server.
 * If sending fails, events are dumped to disk and retransmitted later.
 * <p>
 * We set a max number of pending events, to prevent a massive number from accumulating
 * in memory.
 */
public class EventQueue implements Stoppable {

    /**
     * Maximum number of pending events in memory.
     * When this number is hit, further events are ignored.
     */
    private static final int MAX_PENDING_EVENTS = 4096;

    /**
     * Key for sending events in manual requests
     */
    private final static String EVENTS_KEY = "events";

    /**
     * Key for sending collector-url in manual requests
     */
    private final static String COLLECTOR_KEY = "collector";

    /**
     * Initial delay before retrying uploading failed events to dashboard
     */
    private final static int INITIAL_RETRY_DELAY_MS = 1000;

    /**
     * Maximum delay before retrying uploading failed events to dashboard
     */
    private final static int MAX_RETRY_DELAY_MS = 15000;

    /**
     * Events pending to be sent.
     * Events that arrive while the queue is suspended are never added here.
     */
    protected Vector<Event> pendingEvents = new Vector<>();

    /**
     * Generic lock that is used to sync access to internal data structures
     */
    private final Object lock = new Object();

    /**
     * Where event batches are saved in case they cannot be sent out.
     */
    private String storagePath;

    /**
     * File names of event batches that were saved to flash.
     */
    private List<String> savedFiles = new Vector<String>();

    /**
     * Recorder that provides configuration such as the batch size and decides
     * whether batches are sent or saved to disk.
     */
    private SessionRecorder recorder;

    /**
     * Bumped up with each file name written to persistent storage.
     */
    private int fileSequence = 0;

    /**
     * Computes event timestamps.
     */
    private EventTimer clock = new EventTimer();

    /**
     * True if we're currently waiting for the server to acknowledge transmission of the
     * last batch that we sent out.
     */
    private boolean sending = false;

    /**
     * The time that we're currently waiting until the next retry.
     * This number is bumped up as it fails to connect to the server.
     */
    private int retryDelay = INITIAL_RETRY_DELAY_MS;

    /**
     * True if we're currently in the process of sending persistent events to the server.
     */
    private boolean sendingPersisted = false;

    /**
     * Handles uploading recorded data to the dashboard.
     */
    private EventUploader uploader;

    /**
     * True if the user started session with offline mode
     */
    private boolean offlineMode = false;

    /**
     * Construct new Event Queue
     */
    public EventQueue() {
    }

    /**
     * Uploader may be created before session token becomes available. This method
     * tells uploader to update old file names to include new token, so that
     * they get attached to this session when they reach the server.
     */
    private void updateUploaderToken() {
        if (uploader.session != null) {
            uploader.renameFilesForToken(uploader.session.getToken());
        }
    }

    /**
     * Convert a list of events into a JSONArray.
     *
     * @param list List of events to serialize.
     * @return JSONArray containing the serialized list.
     */
    private static JSONArray toJsonArray(List<Event> list) {
        JSONArray jsonList = new JSONArray();
        for (Event event : list) {
            jsonList.put(event.toJson());
        }
        return jsonList;
    }

    /**
     * Save a JSON doc with events to flash. Name of the file generated automatically.
     *
     * @param token API-token (needed to know which session this data belongs to).
     * @param json  Body of the JSON payload to save.
     */
    private void saveToDisk(String token, String json) {
        if (storagePath == null) {
            Log.v(Constants.TAG, "Cannot save events to disk, path is not defined");
            return;
        }

        // Save to flash
        fileSequence++;
        // The sequence is zero-padded to six digits, for example 000007. The token sits between
        // the dots, which is the layout parseTokenFromPath expects.
        String path = storagePath + "/" + "lanviza-events" + "." + token + "." + String.format("%06d", fileSequence);

        Log.v(Constants.TAG, "Writing " + json.length() + " bytes to disk at " + Sanitizer.sanitize(path));

        try {
            FileUtil.write(path, json.getBytes("UTF-8"));
            Log.v(Constants.TAG, "Saved to disk " + json.getBytes().length + " bytes");

            // Add to internal list
            synchronized (lock) {
                // The path is registered only after a successful write, so sendNext never picks up
                // a file that failed to save.
                this.savedFiles.add(path);
            }
        } catch (Exception e) {
            Log.e(Constants.TAG, "Could not save persistent data for token " + Sanitizer.sanitize(token), e);
        }
    }

    /**
     * Scan storage path and look for pending files to be read and sent over
     * the wire. Called from the uploader thread.
     */
    private void loadSavedFileList() {
        if (storagePath == null) {
            return;
        }

        File path = new File(storagePath);
        File[] filesInPath = path.listFiles(new FileNameFilter("lanviza-events"));

        if (filesInPath == null) {
            return;
        }

        // Files found on disk are appended after any already listed. The order follows listFiles
        // and is not sorted.
        synchronized (lock) {
            for (File f : filesInPath) {
                savedFiles.add(f.getAbsolutePath());
            }
        }
    }

    /**
     * Extract the token out of the path that looks sort of like:
     * <pre>
     * &lt;storage path&gt;/lanviza-events.ABCD-1234.000001
     * </pre>
     * In this case, it would return ABCD-1234
     *
     * @param path Path in the file system for events
     * @return The token, if found or <code>null</code> otherwise
     */
    private static String parseTokenFromPath(String path) {
        // lastIndexOf picks the final file-name part even if the directory name contains the same
        // text. The token ends at the next dot, so a token that contains a dot is cut short.
        int p = path.lastIndexOf("/lanviza-events.");

        if (p >= 0) {
            p += "/lanviza-events.".length();
            int e = path.indexOf('.', p);

            // e > 0 guards against a name with no sequence part after the token; null is returned
            // then.
            if (e > 0) {
                return path.substring(p, e);
            }
        }

        Log.e(Constants.TAG, "Could not parse token from " + path);
        return null;
    }

    /**
     * Look for collector-url in JSON body
     *
     * @param json JSON data, previously written to disk
     * @return Collector-url, if available or <code>null</code> if not found
     */
    private static String parseCollectorFromJson(String json) {
        String collector = null;

        try {
            // Files saved without a collector make getString throw, and this falls back to null.
            // The default send overload is then used.
            collector = new JSONObject(json).getString(COLLECTOR_KEY);
        } catch (JSONException ignored) {
        }

        return collector;
    }

    /**
     * Request a flush of all pending events.
     */
    public void flush() {
        if (this.uploader != null)
            this.uploader.requestFlush();
    }

    /**
     * Start internal thread which uploads events from memory/disk to dashboard
     */
    public void startUploader() {
        if (this.uploader != null)
            this.uploader.start();
    }

    /**
     * Exit the background thread forever and flush all events at exit
     */
    @Override
    public synchronized void shutdown() {
        // Suspend first so that no new events arrive while the last flush is requested.
        setSuspended(true);

        flush();

        if (this.uploader != null) {
            this.uploader.requestStop();
            this.uploader = null;
            // A fresh vector detaches this queue from the one the stopped uploader still drains.
            // Later events do not reach that thread, and a later start() uses the new list.
            this.pendingEvents = new Vector<>();
        }
    }

    /**
     * Stop adding events, flush and save to queue, to be sent in the background
     */
    public void flushAndStop() {
        // Suspension drops new events. drainToDisk then writes the rest from the calling thread.
        setSuspended(true);

        if (this.uploader != null) {
            this.uploader.requestFlush();
            this.uploader.drainToDisk();
        }
    }

    /**
     * Enable offline-mode: pending events are saved to disk instead of being sent.
     * <p>
     * We flush it so the next iteration is made using "offline-mode" semantics.
     */
    public void enableOfflineMode() {
        Log.v(Constants.TAG, "Enabling offline-mode for this session");
        this.offlineMode = true;
        flush();
    }

    /**
     * Create new event uploader which methodically sends batches of events in the background
     * to the dashboard.
     *
     * @param session Server session information
     */
    public void start(Session session) {
        // The uploader shares pendingEvents by reference, so addEvent feeds it directly. A
        // recorder must be set before start, or this throws.
        this.uploader = new EventUploader(session, this.pendingEvents, this.recorder.getBatchSize());

        // Files saved under the anonymous token before the session existed are renamed here so
        // they can be sent.
        updateUploaderToken(); // After session.start, we have a token, put it there
        // The clock resets at session start, so event timestamps are relative to this start.
        this.clock.reset();
    }

    /**
     * The event manager looks at the underlying recorder to make decisions on when to flush
     * etc. The recorder might not be available at the time this event manager is created,
     * so we provide a way to attach it later.
     *
     * @param recorder Event recorder, provides some configuration information
     */
    public void setRecorder(SessionRecorder recorder) {
        this.recorder = recorder;
    }

    /**
     * Events added to a suspended event queue are discarded.
     *
     * @param suspended True if this queue should be turned off.
     */
    public void setSuspended(boolean suspended) {
        if (this.uploader != null) {
            this.uploader.suspended = suspended;
        }
    }

    /**
     * Set path in storage where in-memory events are to be saved when they are not sent.
     *
     * @param storagePath Directory to where to write saved files. This must exist already.
     */
    public void setStoragePath(String storagePath) {
        this.storagePath = storagePath;
    }

    /**
     * Check if selected event queue is suspended
     *
     * @return True if selected event queue is suspended
     */
    public boolean isSuspended() {
        // With no uploader, the queue counts as not suspended and events are still collected.
        return this.uploader != null ? this.uploader.suspended : false;
    }

    /**
     * Add an event to the event queue and assign a timestamp to it.
     * Events may be dismissed if the queue is not in an acceptable state or if we have got
     * too many events to send out to the server.
     *
     * @param event Event to be added to the event queue.
     */
    public synchronized void addEvent(Event event) {
        addEvent(event, null);
    }

    /**
     * Add an event to the event queue and assign a timestamp to it.
     * Events may be dismissed if the queue is not in an acceptable state or if we have got
     * too many events to send out to the server.
     *
     * @param event  Event to be added to the event queue.
     * @param timeMillis Time when event occurred, in {@link System#currentTimeMillis() millis}. If this is <code>null</code>,
     *               we assume it occurred right now.
     */
    public synchronized void addEvent(Event event, Long timeMillis) {
        if (isSuspended()) {
            return;
        }

        // If a session has been started, set timing information for this event
        if (this.uploader != null && this.uploader.session != null) {
            // if timestamp is already set, don't change it
            if (event.getTimestamp() == -1) {
                final long rightNow = timeMillis == null ? System.currentTimeMillis() : timeMillis;
                event.setTimestamp(this.clock.timestamp(rightNow, this.uploader.session.getClockOffset()));
            }
        }

        // Only insert up to some max number of events
        synchronized (lock) {
            // Once 4096 events are pending, new ones are silently dropped rather than displacing
            // old ones.
            if (this.pendingEvents.size() < MAX_PENDING_EVENTS) {
                this.pendingEvents.add(event);
            }
        }
    }

    /**
     * Retrieves an unmodifiable list of pending events. You cannot add new events or extract events from the
     * list returned by this function, but you can read from them.
     *
     * @return Unmodifiable list of {@link Event events} pending in the {@link EventQueue}
     */
    public List<Event> getPendingEvents() {
        // This is a view, not a copy, so it changes as the uploader removes events.
        return Collections.unmodifiableList(pendingEvents);
    }

    /**
     * Returns the contents of this queue in a human-readable format.
     */
    @Override
    public String toString() {
        // The first size is read outside lock, so it can differ from the final size.
        String s = "EventQueue " + super.toString() + " (size of pending events=" + pendingEvents.size() + ")\n";
        synchronized (lock) {
            for (Event e : pendingEvents) {
                s += e.toString() + "\n";
            }
            return s + " (size = " + pendingEvents.size() + ")";
        }
    }

    /**
     * Add an event of kind 16 with the specified type
     *
     * @param type Event type
     */
    public void addTypeEvent(int type) {
        HashMap<String, Object> data = new HashMap<>(1);
        data.put("type", type);
        addEvent(new Event(16, data));
    }

    /**
     * Add an event of kind 16 with event type and specific data
     *
     * @param type Event type
     * @param key  Key to add in data map
     * @param v    Value to add in data map
     */
    public void addTypeEvent(int type, String key, Object v) {
        final HashMap<String, Object> data = new HashMap<>(2);
        data.put("type", type);
        data.put(key, v);
        this.addEvent(new Event(16, data));
    }

    private class EventUploader extends Thread {
        private final Session session;
        private final NetworkClient client;
        private boolean stopRequested = false;
        private boolean flushRequested = false;
        private boolean suspended = false;
        private final Vector<Event> pending;
        private final int batchSize;

        /**
         * Construct new event uploader
         *
         * @param session Server session
         * @param pending Pending events to be sent
         * @param size    Recorder batch size
         */
        public EventUploader(Session session, Vector<Event> pending, int size) {
            super("lanviza-event-manager");

            this.session = session;
            this.client = session.getNetworkClient();
            this.pending = pending;
            this.batchSize = size;
        }

        /**
         * Extract a batch of pending events to send.
         *
         * @return List of events to send out.
         */
        private List<Event> takeBatch(int maxBatchSize) {
            final List<Event> batch = new Vector<>(maxBatchSize);
            final Vector<Event> source = this.pending;

            // Removes up to maxBatchSize events from the head, oldest first. For example, with 150
            // pending and a batch of 100, it returns 100 and leaves 50.
            for (int i = maxBatchSize; i > 0 && source.size() > 0; i--) {
                // Callers hold lock here; the Vector removal alone would not stop addEvent from
                // racing with the size checks.
                batch.add(source.remove(0));
            }

            return batch;
        }

        /**
         * Open up a persisted file and send over the wire
         *
         * @param path File to be opened and sent to server
         */
        private void sendPersistedFile(String path) {
            // Open the file and send it's entire contents to the server as a JSON string
            try {
                final String json = FileUtil.read(path);
                final String token = parseTokenFromPath(path);
                final String collector = parseCollectorFromJson(json);

                // Set before sending so the loop pauses. On exception it is cleared here because
                // no callback will run.
                sending = true;
                if (collector == null) {
                    this.client.send("20200809-bcca6ed", token, json, new PersistentFileCallback(path));
                } else {
                    this.client.send("20200809-bcca6ed", token, collector, json, new PersistentFileCallback(path));
                }
            } catch (Exception e) {
                sending = false;
                Log.e(Constants.TAG, "Exception while reading persistent file " + path, e);
            }
        }

        /**
         * Send a list of events over the wire.
         *
         * @param batch List of events
         */
        private void sendBatch(List<Event> batch) {
            try {
                // An empty batch leaves sending untouched and nothing is written.
                if (batch.size() == 0) {
                    return;
                }

                final JSONArray events = toJsonArray(batch);
                final JSONObject payload = new JSONObject();
                payload.put(EVENTS_KEY, events);

                // if needed put collector in manual requests
                if (this.client != null && this.client.collectorUrl != null) {
                    payload.put(COLLECTOR_KEY, this.client.collectorUrl);
                }

                final String json = payload.toString();

                // Without a session, save the batch under the anonymous token
                if (this.session == null) {
                    Log.v(Constants.TAG, "Session has not been started, saving this batch to disk under token " + Session.ANONYMOUS_TOKEN);
                    saveToDisk(Session.ANONYMOUS_TOKEN, json);
                    return;
                }

                // We are about to send one batch; the callback clears the flag
                sending = true;
                this.client.send("20200809-bcca6ed", this.session.getToken(),
                        json, new MemoryBatchCallback(json, this.session.getToken()));
            } catch (Exception e) {
                Log.e(Constants.TAG, "Failed to send events over the wire", e);
                sending = false;
            }
        }

        /**
         * Save a batch of pending events to disk, if there are enough events or a flush was requested
         */
        private void saveBatchToDisk() {
            try {
                final List<Event> batch;

                // We will only take a batch if there are enough events or if there
                // is a forced flush
                synchronized (lock) {
                    // Same batching rule as sendNext, but the batch is written to disk under the
                    // session token, or the anonymous token when there is no session.
                    if (flushRequested || this.pending.size() >= batchSize) {
                        batch = takeBatch(batchSize);

                        // If we've exhausted our pending events, clear the flush request.
                        if (this.pending.isEmpty()) {
                            flushRequested = false;
                        }
                    } else {
                        batch = null;
                    }
                }

                if (batch == null) {
                    return;
                }

                final JSONArray events = toJsonArray(batch);
                final JSONObject payload = new JSONObject();
                payload.put(EVENTS_KEY, events);

                // if needed put collector in manual requests
                if (this.client != null && this.client.collectorUrl != null) {
                    payload.put(COLLECTOR_KEY, this.client.collectorUrl);
                }

                final String json = payload.toString();

                // Without a session, save the batch under the anonymous token
                final String token = session != null ? session.getToken() : Session.ANONYMOUS_TOKEN;
                saveToDisk(token, json);

            } catch (Exception e) {
                Log.e(Constants.TAG, "Failed to save events to disk", e);
            }

        }

        /**
         * Drain remaining events in the in-mem queue to disk, batch by batch, until
         * no events are pending.
         */
        private void drainToDisk() {
            // This runs on the caller's thread, in parallel with the uploader thread, and both
            // take batches under lock. The loop exits only when memory is empty. That relies on
            // flushAndStop having set flushRequested first, because without a flush, fewer than
            // batchSize events would never be taken.
            while (!this.pending.isEmpty()) {
                saveBatchToDisk();
            }
        }

        /**
         * Send the next persisted file, if any, and then a batch from memory if there are
         * enough events or a flush was requested.
         */
        private void sendNext() {
            if (client != null) {
                final String path;

                synchronized (lock) {
                    if (savedFiles.size() > 0) {
                        Log.d(Constants.TAG, "There are " + savedFiles.size() + " files on disk, waiting to be sent");
                        final String firstPath = savedFiles.get(0);

                        // A file still carrying the anonymous token blocks the whole disk queue,
                        // including files behind it. It stays blocked until renameFilesForToken
                        // gives it a real token.
                        if (firstPath.contains("anonymous")) {
                            Log.d(Constants.TAG, "Can't send anonymous file to the server, waiting to be renamed");
                            return;
                        }

                        // We got a persisted file
                        savedFiles.remove(0);
                        path = firstPath;
                    } else {
                        path = null;
                    }
                }

                if (path != null) {
                    // Marks that disk data went out first, so the next memory batch can log that
                    // the disk backlog has been drained.
                    sendingPersisted = true;
                    this.sendPersistedFile(path);
                }
            }

            final List<Event> batch;

            synchronized (lock) {
                // Take a batch if there are enough events or a flush was requested
                if (flushRequested || this.pending.size() >= batchSize) {
                    Log.d(Constants.TAG, "There are " + pending.size() + " events in memory, sending out a batch of " + batchSize);
                    batch = takeBatch(batchSize);

                    // If we've exhausted our pending events, clear the flush request.
                    if (this.pending.isEmpty()) {
                        flushRequested = false;
                    }
                } else {
                    batch = null;
                }
            }

            // Send memory data outside of the synchronized block
            if (batch != null) {
                // sendPersistedFile may have just set sending to true, yet a memory batch is still
                // sent in the same pass. Two uploads can therefore be in flight at once.
                if (sendingPersisted) {
                    sendingPersisted = false;
                    Log.d(Constants.TAG, "All persistent events from disk have been sent to server");
                }

                this.sendBatch(batch);
            }
        }

        /**
         * Sleep for the given time; an interruption ends the sleep early.
         *
         * @param ms Sleep time in milliseconds.
         */
        private void sleepFor(long ms) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                // Interrupted, carry on with the loop
            }
        }

        /**
         * Request that all pending events are flushed on the next iterations of the uploader thread.
         */
        public void requestFlush() {
            // The flag is set without lock, and only the log reads the size under lock.
            flushRequested = true;
            synchronized (lock) {
                Log.d(Constants.TAG, "Forcing a flush of all " + pending.size() + " events that are in memory");
            }
        }

        /**
         * Start network thread. It quits once stop was requested and no events are pending.
         */
        @Override
        public void run() {
            Log.d(Constants.TAG, "Starting event uploader background thread");

            loadSavedFileList();
            // Files found on disk under the anonymous token are only known now, so rename them too.
            renameFilesForToken(session.getToken());

            boolean stopped = false;

            while (!stopped) {
                // While a send is in flight, the loop neither sends nor saves. The callback's onFinish()
                // clears the flag, so each upload waits for the previous one to finish.
                if (!sending) {
                    // In offline mode batches are saved to disk; the recorder and the
                    // connection state decide otherwise.
                    final SessionRecorder currentRecorder = recorder;
                    // Memory batches go to the server only when offline mode is off and either no
                    // recorder is attached, the recorder is inactive or the connection is not limited.
                    // Every other case saves the batch to disk instead.
                    boolean sendToServer = !offlineMode
                            && (currentRecorder == null || !currentRecorder.isActive() || !NetworkUtil.isConnectionLimited());

                    if (sendToServer) {
                        sendNext();
                    } else {
                        saveBatchToDisk();
                    }
                }

                // The loop waits retryDelay on every pass, not just after a failure. It is reset
                // to 1000 ms on success and doubled on failure up to 15000 ms, for example 1000,
                // 2000, 4000, 8000, 15000.
                sleepFor(retryDelay);

                // The thread exits only after a stop request, with no flush pending and memory
                // empty. Files still listed in savedFiles do not keep it alive, so they stay on
                // disk for a later run.
                stopped = stopRequested && !flushRequested && this.pending.isEmpty();
            }
        }

        /**
         * Stop this thread
         */
        public void requestStop() {
            stopRequested = true;
        }

        /**
         * Renames files that were saved earlier under the anonymous token to include the
         * actual token.
         *
         * @param token The API token that uniquely identifies the session.
         */
        public void renameFilesForToken(String token) {
            Log.v(Constants.TAG, "Update saved file names with new token (" + Sanitizer.sanitize(token) + ")");

            synchronized (lock) {
                for (int i = 0; i < savedFiles.size(); i++) {
                    // The sanitized path is both used for the rename and stored back in the list.
                    final String path = Sanitizer.sanitize(savedFiles.get(i));

                    if (path.contains("anonymous")) {
                        final File file = new File(path);

                        // Parse the rest of the path to retain session sequence number
                        final String[] pathTokens = path.split("\\.");
                        final String sequence = pathTokens[pathTokens.length - 1];

                        final String newPath = Sanitizer.sanitize(file.getParent() + "/" + "lanviza-events" + "." + token + "." + sequence);
                        Log.v(Constants.TAG, "Found matching event file, renaming to " + Sanitizer.sanitize(newPath));

                        // Perform the actual rename
                        file.renameTo(new File(newPath));

                        // Update filename index
                        savedFiles.remove(i);
                        savedFiles.add(i, newPath);
                    }
                }
            }
        }

    }

    /**
     * Callback for sending persisted event files
     */
    private class PersistentFileCallback extends HttpCallback {

        private String filePath;

        /**
         * Construct new callback
         *
         * @param filePath File path to send
         */
        private PersistentFileCallback(String filePath) {
            this.filePath = filePath;
        }

        @Override
        public void onSuccess(String response) {
            super.onSuccess(response);
            Log.d(Constants.TAG, "Successfully sent " + this.filePath + " over the wire");
            // Delete only after the server acknowledges, so a failed send never loses the file.
            new File(this.filePath).delete();
            retryDelay = INITIAL_RETRY_DELAY_MS;
        }

        @Override
        public void onFailure(Throwable ex, String content) {
            Log.d(Constants.TAG, "Failed to send " + this.filePath + " over the wire, adding back to queue");
            super.onFailure(ex, content);
            synchronized (lock) {
                savedFiles.add(0, this.filePath);
            }
            // This doubles the retry delay with a cap of 15000 ms. The path goes back to the front
            // of savedFiles, so the same file is tried first next time.
            retryDelay = Math.min(retryDelay * 2, MAX_RETRY_DELAY_MS);
        }

        @Override
        public void onFinish() {
            super.onFinish();
            // Clearing here, rather than in onSuccess(), releases the loop after both success and failure.
            sending = false;
        }

    }

    /**
     * Callback for sending events from memory (not files)
     */
    private class MemoryBatchCallback extends HttpCallback {

        private String payload;
        private final String token;

        /**
         * Construct new callback
         *
         * @param payload JSON to save if sending fails
         * @param token   Token of the session the batch was sent for
         */
        public MemoryBatchCallback(String payload, String token) {
            this.payload = payload;
            this.token = token;
        }

        @Override
        public void onSuccess(String response) {
            super.onSuccess(response);
            Log.d(Constants.TAG, "Successfully sent events from memory over the wire");
            retryDelay = INITIAL_RETRY_DELAY_MS;
        }

        @Override
        public void onFinish() {
            super.onFinish();
            // Clearing here, rather than in onSuccess(), releases the loop after both success and failure.
            sending = false;
        }

        @Override
        public void onFailure(Throwable ex, String content) {
            super.onFailure(ex, content);
            Log.d(Constants.TAG, "Failed to send some events over the wire, saving to disk");
            // Saved under the batch's own session, even after shutdown has dropped the uploader.
            saveToDisk(token, payload);
            // This doubles the retry delay with a cap of 15000 ms. The failed batch is not put
            // back in memory; it is written to disk and picked up later through savedFiles.
            retryDelay = Math.min(retryDelay * 2, MAX_RETRY_DELAY_MS);
        }

    }
}
