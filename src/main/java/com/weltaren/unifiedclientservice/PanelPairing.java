/*
 * Finds the server address bound to this panel's serial number through PubNub messaging.
 * checkSerialNumberCloud clears the stored address, creates the PubNub client and listener on
 * first use, and subscribes to a reply channel for the serial. When that subscription connects or
 * reconnects, the listener sends a "get" request naming the reply channel to the binding-table
 * channel. The answer comes back later as a message on the reply channel; its address is stored
 * and the commands handler is told to recheck connections. cleanup detaches the listener and drops
 * all subscriptions.
 */
package com.weltaren.unifiedclientservice;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.enums.PNReconnectionPolicy;
import com.pubnub.api.enums.PNStatusCategory;
import com.pubnub.api.models.consumer.PNPublishResult;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;

import java.util.Arrays;

public class PanelPairing {


        private Context mCtx = null;
        private final String pubkey = "YOUR_PUBNUB_PUBLISH_KEY";
        private final String subkey = "YOUR_PUBNUB_SUBSCRIBE_KEY";
        private String clientSerialNumberChannel;
        private final String serverChannelSuffix = "::server";
        private final String clientChannelSuffix = "::client";
        /**
         * Channel subscribed on the previous call, kept so that a serial change can unsubscribe
         * it.
         */
        private String oldClientSerialNumberChannel;

        private PNConfiguration pnConfiguration = new PNConfiguration();
        private PubNub pubnub = null;
        private String panelBindingTableChannel = "panelbindingtable";

        private Handler mCommandsHandler = null;
        private PubSubPnCallback mPubSubPnCallback = new PubSubPnCallback();

        public PanelPairing(Context context, Handler commandsHandler) {
            super();
            mCtx = context;
            mCommandsHandler = commandsHandler;
        }

        public void cleanup(){
            if (pubnub != null) {
                pubnub.removeListener(mPubSubPnCallback);
                pubnub.unsubscribeAll();
            }
        }

    public void checkSerialNumberCloud()
    {
        // Writes "null" first, so the stored value reads as unpaired until a reply arrives.
        RTStoredPreferences.writeServerURL("null");

        // For a cached serial "AB12" the reply channel is "AB12::client".
        clientSerialNumberChannel = RTStoredPreferences.getCachedPanelSerialNumber() + clientChannelSuffix;
        // The client is built once and reused on later calls, so only one listener stays
        // registered.
        if (pubnub == null) {

            oldClientSerialNumberChannel = null;
            // create configuration of the PN instance
            pnConfiguration.setSubscribeKey(subkey);
            pnConfiguration.setPublishKey(pubkey);
            pnConfiguration.setReconnectionPolicy(PNReconnectionPolicy.LINEAR);

            // create pubnub instance
            pubnub = new PubNub(pnConfiguration);
            pubnub.addListener(mPubSubPnCallback);
        }
        // If the serial changed since the last call, the old reply channel is dropped before the
        // new one is added, so replies for the old serial stop arriving. For an unchanged serial
        // this step is skipped and the subscribe is simply repeated.
        if (oldClientSerialNumberChannel!=null && !clientSerialNumberChannel.equals(oldClientSerialNumberChannel)) {
            pubnub.unsubscribe().channels(Arrays.asList(oldClientSerialNumberChannel)).execute();
        }
        oldClientSerialNumberChannel = clientSerialNumberChannel;
        pubnub.subscribe().channels(Arrays.asList(clientSerialNumberChannel)).execute();
    }

    // this is how we find out our server address
    private void cloudKVGetSerialNumber()
    {
        String panelSerialNumber = RTStoredPreferences.getCachedPanelSerialNumber();
        JsonObject kv = new JsonObject();
        kv.addProperty("action", "get");
        kv.addProperty("serialnumber", panelSerialNumber);
        // Tells the responder which channel to answer on. It must match the channel subscribed in
        // checkSerialNumberCloud, or the reply is never seen.
        kv.addProperty("informChannelClient",clientSerialNumberChannel);

        // This callback only confirms delivery of the request and logs it; the address itself
        // arrives later through PubSubPnCallback.message.
        pubnub.fire().message(kv).channel(panelBindingTableChannel).usePOST(true).async(new PNCallback<PNPublishResult>() {
            @Override
            public void onResponse(PNPublishResult result, PNStatus status) {
                if ( status.isError())
                {
                    Log.d("panelPairing"," error reading serial key to KV ");
                }
                else
                {    // and do nothing...
                    Log.d("panelPairing worked!", "timetok: " + result.getTimetoken());
                }
            }
        });
    }

    public class PubSubPnCallback extends SubscribeCallback {

            @Override
            public void status(PubNub pubnub, PNStatus status) {
                // An unexpected disconnect and a timeout both trigger an explicit reconnect. A
                // successful reconnect then lands in the reconnected branch and resends the
                // lookup.
                if ( status.getCategory()== PNStatusCategory.PNUnexpectedDisconnectCategory)
                {
                    pubnub.reconnect();
                }
                else if ( status.getCategory() == PNStatusCategory.PNConnectedCategory)
                {
                    Log.d("callback ","connected");
                    // Sends the lookup only once the subscription is live, so the reply on the
                    // client channel cannot be missed.
                    cloudKVGetSerialNumber();
                }
                else if ( status.getCategory()==PNStatusCategory.PNReconnectedCategory)
                {
                    cloudKVGetSerialNumber();
                }
                else if ( status.getCategory() == PNStatusCategory.PNDecryptionErrorCategory)
                {   // nothing to do here
                }
                else
                {
                    if ( status.getCategory() == PNStatusCategory.PNTimeoutCategory)
                    {
                        pubnub.reconnect();
                    }
                }
                return ;
            }

            @Override
            public void message(PubNub pubnub, PNMessageResult message) {
                try {
                    JsonElement msg = message.getMessage();
                    // A reply without kvOp, or a message that is not a JSON object, throws here;
                    // the catch below swallows it, so it has no effect.
                    String actionType = msg.getAsJsonObject().get("kvOp").getAsString();

                    if ( actionType!= null && ( actionType.equals("add") || actionType.equals("get") )){
                        // store the server address
                        String serviceURL = msg.getAsJsonObject().get("ipAddress").getAsString();
                        RTStoredPreferences.writeServerURL(serviceURL);
                        // inform clients this server URL may have changed, and that we tried to pair to null(unsuccesfully)
                        if ( serviceURL.equals("null")) {
                            String serial = RTStoredPreferences.getCachedPanelSerialNumber();
                            // inform user that pairing failed
                            RTAndroidNotifications.showNotification(mCtx, RTServiceConstants.RTNotif_State_serialNO_cantFind, serial);
                        }
                        if ( mCommandsHandler != null) {
                            // Sent for every add or get reply, found or not, so the handler
                            // re-evaluates connections against the newly stored address.
                            Message stickyMessage = Message.obtain(mCommandsHandler, RTMessageConstants.RTThread_MSG_CHECKCONNECTIONS);
                            mCommandsHandler.sendMessage(stickyMessage);
                        }
                    }

                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void presence (PubNub pubnub, PNPresenceEventResult presence){
        }
    }
}
