/*
 * Host stand-in for the phone's companion gallery app and the Play Services data layer between it and the
 * watch (neither runs under Robolectric). The phone keeps its pictures in one folder, advertises the capability
 * "/c_gallery/capability" while connected, and follows the protocol the watch's code implies: it answers the
 * DataItems the watch puts, takes files through channels, and pushes files of its folder to the watch. Every
 * answer is computed from what the watch sends and the files the phone holds. Data items reach the watch's
 * WearableListenerServices that the manifest registers for their path; phone work and channel callbacks run
 * on the main looper.
 */
package host.wearable;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.ChannelClient;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemAsset;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.WearableListenerService;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class Phone {
    public static final String CAPABILITY = "/c_gallery/capability";
    private static final String NODE = "phone";
    private static final String TO_PHONE = "/w_gallery/sender/channel_path/";
    private static final String TO_WATCH = "/c_gallery/sender/channel_path/";

    /** The phone's pictures. */
    public static File dir;
    public static boolean connected;
    /** Whether the phone's gallery app answers at all. */
    public static boolean answering;
    public static boolean permissionGranted;
    public static long freeSpace;
    public static int syncLimit;
    public static String address;
    /** The paths of the data items the watch put, in order, and the last DataMap put at each path. */
    public static final List<String> received = new CopyOnWriteArrayList<>();
    public static final Map<String, DataMap> last = new HashMap<>();

    private static Context watch;
    private static Handler main;
    private static final Map<String, WearableListenerService> services = new HashMap<>();
    private static final List<ChannelClient.ChannelCallback> callbacks = new CopyOnWriteArrayList<>();
    // a transfer from the watch: how many files it sends, which one is asked, their names by index
    private static int expected, asked;
    private static final Map<Integer, String> names = new HashMap<>();
    // a transfer to the watch: whether it is auto, the files the watch takes, how many are done
    private static boolean auto;
    private static List<File> outgoing;
    private static int pushed;

    private Phone() {
    }

    /** A connected phone that holds the files of dir, with its app answering and ample space. */
    public static void reset(Context watchContext, File folder) {
        watch = watchContext.getApplicationContext();
        main = new Handler(Looper.getMainLooper());
        dir = folder;
        dir.mkdirs();
        connected = answering = permissionGranted = true;
        freeSpace = Long.MAX_VALUE;
        syncLimit = 200;
        address = "00:11:22:33:44:55";
        received.clear();
        last.clear();
        services.clear();
        callbacks.clear();
        names.clear();
        expected = asked = pushed = 0;
        outgoing = null;
    }

    /** Turns the phone's reachability on or off; the watch hears of it as a capability change. */
    public static void setConnected(boolean isConnected) {
        connected = isConnected;
        CapabilityInfo info = capability();
        deliver("com.google.android.gms.wearable.CAPABILITY_CHANGED", CAPABILITY,
                service -> service.onCapabilityChanged(info));
    }

    /** The user sends files of the phone's folder to the watch. */
    public static void sendToWatch(String... fileNames) {
        List<File> files = new ArrayList<>();
        for (String name : fileNames) {
            files.add(new File(dir, name));
        }
        main.post(() -> startTransfer(false, files));
    }

    /** The user syncs the phone's folder to the watch now, as the watch's auto sync request does. */
    public static void syncToWatch() {
        main.post(Phone::syncFolder);
    }

    // ---- the phone's side of the protocol

    private static void onWatchData(String path, DataMap map) {
        received.add(path);
        last.put(path, map);
        if (!connected || !answering) {
            return;
        }
        switch (path) {
            case "/w_gallery/sender/transfer_start": {
                String refusal = refusal(map.getLongArray("listSizeImage"));
                if (refusal != null) {
                    send("/c_gallery/response/transfer_cancel", m -> m.putString("reason", refusal));
                    break;
                }
                ArrayList<String> exist = new ArrayList<>();
                for (String file : map.getStringArrayList("listPathImage")) {
                    if (new File(dir, name(file)).exists()) {
                        exist.add(file);
                    }
                }
                send("/c_gallery/response/transfer_start", m -> m.putStringArrayList("listExistInPhoneImages", exist));
                break;
            }
            case "/w_gallery/sender/transfer_count":
                expected = map.getInt("numFileReceive");
                asked = 0;
                askFile();
                break;
            case "/w_gallery/sender/file_path_to_send":
                names.put(asked, name(map.getString("receiveOneFilePath")));
                send("/c_gallery/response/file_index", m -> m.putInt("indexFileReceive2", asked));
                break;
            case "/w_gallery/sender/transfer_done":
            case "/w_gallery/sender/transfer_stop":
                expected = 0;
                break;
            case "/w_gallery/sender/open_add_images_page":
                send("/c_gallery/response/open_page_done", m -> { });
                break;
            case "/w_gallery/sender/allow-permission":
                permissionGranted = true;
                break;
            case "/w_gallery/request/auto_sync":
                syncFolder();
                break;
            case "/w_gallery/request/welcome_message":
                send("/c_gallery/sender/welcome_message", m -> m.putString("phone_device_id", address));
                break;
            case "/w_gallery/response/auto_transfer_start":
            case "/w_gallery/response/manual_transfer_start": {
                List<String> listed = Arrays.asList(map.getStringArray(auto ? "list-accept" : "list-duplicate"));
                List<File> files = new ArrayList<>();
                for (File file : outgoing) {
                    // auto sends what the watch accepts, manual leaves out what the watch already holds
                    if (listed.contains(file.getPath()) == auto) {
                        files.add(file);
                    }
                }
                outgoing = files;
                pushed = 0;
                pushFile();
                break;
            }
            case "/w_gallery/response/file_name": {
                Channel channel = new Channel(NODE, TO_WATCH + map.getInt("index"));
                callBack(callback -> callback.onChannelOpened(channel));
                break;
            }
            case "/w_gallery/response/transfer_stop":
                outgoing = null;
                break;
            default:
                break;
        }
    }

    /** Why the phone can't take files of these sizes now, or null. */
    private static String refusal(long[] sizes) {
        long total = 0;
        for (long size : sizes) {
            total += size;
        }
        if (!permissionGranted) {
            return "permissions-not-granted";
        } else if (outgoing != null) {
            return auto ? "bg-auto-transfer-from-phone-in-progress" : "manual-transfer-from-phone-in-progress";
        }
        return total > freeSpace ? "no-space" : null;
    }

    private static void askFile() {
        if (asked < expected) {
            send("/c_gallery/response/transfer_count", m -> m.putInt("indexFileReceive", asked));
        }
    }

    private static void syncFolder() {
        File[] files = dir.listFiles();
        Arrays.sort(files);
        startTransfer(true, Arrays.asList(files));
    }

    private static void startTransfer(boolean isAuto, List<File> files) {
        auto = isAuto;
        outgoing = files;
        String[] paths = new String[files.size()];
        for (int i = 0; i < paths.length; i++) {
            paths[i] = files.get(i).getPath();
        }
        send(isAuto ? "/c_gallery/sender/auto_transfer_start" : "/c_gallery/sender/manual_transfer_start", m -> {
            m.putStringArray("list-filepaths", paths);
            if (isAuto) {
                m.putInt("sync-limit", syncLimit);
            }
        });
    }

    private static void pushFile() {
        if (outgoing == null) {
            return;
        }
        if (pushed < outgoing.size()) {
            send("/c_gallery/sender/file_name", m -> {
                m.putString("filename", outgoing.get(pushed).getName());
                m.putInt("index", pushed);
            });
        } else {
            outgoing = null;
            send("/c_gallery/sender/transfer_stop", m -> m.putString("reason", "completed"));
        }
    }

    private static String name(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static int index(String channelPath, String prefix) {
        return Integer.parseInt(channelPath.substring(prefix.length()).split("/")[0]);
    }

    // ---- the data layer

    private static void send(String path, Consumer<DataMap> fill) {
        PutDataMapRequest request = PutDataMapRequest.create(path);
        fill.accept(request.getDataMap());
        DataItem item = item(request.asPutDataRequest());
        // The buffer's DataHolder is empty, so getCount() is 0 and get(int) finds nothing, unlike
        // a Play Services buffer; only iterating yields the one event.
        DataEventBuffer buffer = new DataEventBuffer(DataHolder.empty(0)) {
            @Override
            public Iterator<DataEvent> iterator() {
                return Collections.<DataEvent>singletonList(new Event(item)).iterator();
            }
        };
        main.post(() -> deliver("com.google.android.gms.wearable.DATA_CHANGED", path,
                service -> service.onDataChanged(buffer)));
    }

    /** Calls each of the watch's services that the manifest registers for this action and path. */
    private static void deliver(String action, String path, Consumer<WearableListenerService> call) {
        Intent intent = new Intent(action, Uri.parse("wear://" + NODE + path)).setPackage(watch.getPackageName());
        // Only services that the manifest registers for this action and path are called, each
        // built once and kept, never destroyed; listeners added through DataClient.addListener are
        // never reached, as addListener throws here.
        for (ResolveInfo info : watch.getPackageManager().queryIntentServices(intent, 0)) {
            call.accept(service(info.serviceInfo.name));
        }
    }

    private static WearableListenerService service(String className) {
        WearableListenerService service = services.get(className);
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(className).asSubclass(WearableListenerService.class))
                        .create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, service);
        }
        return service;
    }

    private static void callBack(Consumer<ChannelClient.ChannelCallback> call) {
        main.post(() -> {
            for (ChannelClient.ChannelCallback callback : callbacks) {
                call.accept(callback);
            }
        });
    }

    private static CapabilityInfo capability() {
        Set<Node> nodes = connected ? Collections.singleton(new PhoneNode()) : Collections.emptySet();
        return new CapabilityInfo() {
            @Override
            public String getName() {
                return CAPABILITY;
            }

            @Override
            public Set<Node> getNodes() {
                return nodes;
            }
        };
    }

    private static void copy(File from, File to) {
        try {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static DataItem item(PutDataRequest request) {
        return new DataItem() {
            private byte[] data = request.getData();

            @Override
            public Uri getUri() {
                return request.getUri();
            }

            @Override
            public byte[] getData() {
                return data;
            }

            @Override
            public DataItem setData(byte[] bytes) {
                data = bytes;
                return this;
            }

            @Override
            public Map<String, DataItemAsset> getAssets() {
                // Assets in the put request are dropped: the item always reports none, unlike Play
                // Services, which carries them to the other node.
                return Collections.emptyMap();
            }

            @Override
            public DataItem freeze() {
                // Returns this item itself rather than a frozen copy, so a later setData shows
                // through.
                return this;
            }

            @Override
            public boolean isDataValid() {
                return true;
            }
        };
    }

    static DataClient dataClient(Context context) {
        return new DataClient(context, GoogleApi.Settings.DEFAULT_SETTINGS) {
            @Override
            public Task<DataItem> putDataItem(PutDataRequest request) {
                DataMap map = DataMap.fromByteArray(request.getData());
                // The put reaches only the phone, on the main looper, and the watch's own
                // listeners don't hear of it, whereas Play Services also reports a put to
                // listeners on the node that made it; the returned task is already complete.
                main.post(() -> onWatchData(request.getUri().getPath(), map));
                return Tasks.forResult(item(request));
            }

            // Reading, deleting and listening on data items throw here, while Play Services serves
            // them.
            @Override public Task<DataItem> getDataItem(Uri uri) { throw new UnsupportedOperationException(); }
            @Override public Task<DataItemBuffer> getDataItems() { throw new UnsupportedOperationException(); }
            @Override public Task<DataItemBuffer> getDataItems(Uri uri) { throw new UnsupportedOperationException(); }
            @Override public Task<DataItemBuffer> getDataItems(Uri uri, int filter) { throw new UnsupportedOperationException(); }
            @Override public Task<Integer> deleteDataItems(Uri uri) { throw new UnsupportedOperationException(); }
            @Override public Task<Integer> deleteDataItems(Uri uri, int filter) { throw new UnsupportedOperationException(); }
            @Override public Task<GetFdForAssetResponse> getFdForAsset(Asset asset) { throw new UnsupportedOperationException(); }
            @Override public Task<GetFdForAssetResponse> getFdForAsset(DataItemAsset asset) { throw new UnsupportedOperationException(); }
            @Override public Task<Void> addListener(OnDataChangedListener listener) { throw new UnsupportedOperationException(); }
            @Override public Task<Void> addListener(OnDataChangedListener listener, Uri uri, int filter) { throw new UnsupportedOperationException(); }
            @Override public Task<Boolean> removeListener(OnDataChangedListener listener) { throw new UnsupportedOperationException(); }
        };
    }

    static CapabilityClient capabilityClient(Context context) {
        return new CapabilityClient(context, GoogleApi.Settings.DEFAULT_SETTINGS) {
            @Override
            public Task<CapabilityInfo> getCapability(String name, int filter) {
                // The filter is ignored: the phone is listed only while connected, even for
                // FILTER_ALL, which in Play Services also lists nodes that can't be reached now.
                return Tasks.forResult(CAPABILITY.equals(name) ? capability() : null);
            }

            // Listing all capabilities, local capabilities and capability listeners throw here;
            // capability changes reach the watch only through its manifest-registered services.
            @Override public Task<Map<String, CapabilityInfo>> getAllCapabilities(int filter) { throw new UnsupportedOperationException(); }
            @Override public Task<Void> addLocalCapability(String name) { throw new UnsupportedOperationException(); }
            @Override public Task<Void> removeLocalCapability(String name) { throw new UnsupportedOperationException(); }
            @Override public Task<Void> addListener(OnCapabilityChangedListener listener, String name) { throw new UnsupportedOperationException(); }
            @Override public Task<Boolean> removeListener(OnCapabilityChangedListener listener, String name) { throw new UnsupportedOperationException(); }
            @Override public Task<Void> addListener(OnCapabilityChangedListener listener, Uri uri, int filter) { throw new UnsupportedOperationException(); }
            @Override public Task<Boolean> removeListener(OnCapabilityChangedListener listener) { throw new UnsupportedOperationException(); }
        };
    }

    static ChannelClient channelClient(Context context) {
        return new ChannelClient(context, GoogleApi.Settings.DEFAULT_SETTINGS) {
            @Override
            public Task<Channel> openChannel(String node, String path) {
                // Opening never fails: neither the node id nor connected is checked.
                return Tasks.forResult(new Phone.Channel(node, path));
            }

            @Override
            public Task<Void> registerChannelCallback(ChannelCallback callback) {
                callbacks.add(callback);
                return Tasks.forResult(null);
            }

            @Override
            public Task<Boolean> unregisterChannelCallback(ChannelCallback callback) {
                return Tasks.forResult(callbacks.remove(callback));
            }

            /** The phone takes the file under the name the watch gave for this index, then closes. */
            @Override
            public Task<Void> sendFile(Channel channel, Uri uri) {
                // The whole file is copied before the task returns, and the close callbacks follow
                // on the main looper, whereas Play Services streams it in the background.
                int index = index(channel.getPath(), TO_PHONE);
                copy(new File(uri.getPath()), new File(dir, names.get(index)));
                callBack(callback -> callback.onOutputClosed(channel, ChannelCallback.CLOSE_REASON_NORMAL, 0));
                callBack(callback -> callback.onChannelClosed(channel, ChannelCallback.CLOSE_REASON_REMOTE_CLOSE, 0));
                main.post(() -> {
                    asked = index + 1;
                    askFile();
                });
                return Tasks.forResult(null);
            }

            @Override
            public Task<Void> receiveFile(Channel channel, Uri uri, boolean append) {
                // The append flag is ignored: the target is always replaced with the whole file,
                // copied before the task returns.
                copy(outgoing.get(index(channel.getPath(), TO_WATCH)), new File(uri.getPath()));
                callBack(callback -> callback.onInputClosed(channel, ChannelCallback.CLOSE_REASON_NORMAL, 0));
                return Tasks.forResult(null);
            }

            @Override
            public Task<Void> close(Channel channel) {
                callBack(callback -> callback.onChannelClosed(channel, ChannelCallback.CLOSE_REASON_LOCAL_CLOSE, 0));
                main.post(() -> {
                    pushed = index(channel.getPath(), TO_WATCH) + 1;
                    pushFile();
                });
                return Tasks.forResult(null);
            }

            // These throw here; Play Services supports streams, ranged sends and callbacks for a
            // single channel.
            @Override public Task<Void> close(Channel channel, int errorCode) { throw new UnsupportedOperationException(); }
            @Override public Task<InputStream> getInputStream(Channel channel) { throw new UnsupportedOperationException(); }
            @Override public Task<OutputStream> getOutputStream(Channel channel) { throw new UnsupportedOperationException(); }
            @Override public Task<Void> sendFile(Channel channel, Uri uri, long offset, long length) { throw new UnsupportedOperationException(); }
            @Override public Task<Void> registerChannelCallback(Channel channel, ChannelCallback callback) { throw new UnsupportedOperationException(); }
            @Override public Task<Boolean> unregisterChannelCallback(Channel channel, ChannelCallback callback) { throw new UnsupportedOperationException(); }
        };
    }

    private static final class PhoneNode implements Node {
        @Override
        public String getId() {
            return NODE;
        }

        @Override
        public String getDisplayName() {
            return NODE;
        }

        @Override
        public boolean isNearby() {
            return true;
        }
    }

    private static final class Event implements DataEvent {
        private final DataItem item;

        Event(DataItem item) {
            this.item = item;
        }

        @Override
        public DataItem getDataItem() {
            return item;
        }

        @Override
        public int getType() {
            return TYPE_CHANGED;
        }

        @Override
        public DataEvent freeze() {
            return this;
        }

        @Override
        public boolean isDataValid() {
            return true;
        }
    }

    private static final class Channel implements ChannelClient.Channel {
        private final String node;
        private final String path;

        Channel(String node, String path) {
            this.node = node;
            this.path = path;
        }

        @Override
        public String getNodeId() {
            return node;
        }

        @Override
        public String getPath() {
            return path;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(node);
            dest.writeString(path);
        }
    }
}
