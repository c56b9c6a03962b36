/*
 * Host stand-in for Google Play Services' Wearable client factories (Play Services doesn't run under
 * Robolectric): answers the data layer of the stand-in phone, host.wearable.Phone. A test enables it with
 * @Config(shadows = ShadowWearable.class, instrumentedPackages = "com.google.android.gms.wearable.Wearable").
 */
package host.wearable;

import android.content.Context;

import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.ChannelClient;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.Wearable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Where Play Services returns clients bound to its Wearable service, each factory here returns
 * Phone's client for the context.
 */
@Implements(Wearable.class)
public class ShadowWearable {
    @Implementation
    protected static DataClient getDataClient(Context context) {
        return Phone.dataClient(context);
    }

    @Implementation
    protected static ChannelClient getChannelClient(Context context) {
        return Phone.channelClient(context);
    }

    @Implementation
    protected static CapabilityClient getCapabilityClient(Context context) {
        return Phone.capabilityClient(context);
    }
}
