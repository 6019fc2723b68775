// Stands in for the chat SDK's entry point (peer chat between the agent and a task's customer); the chat service can't be had here.
package com.fugu;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Opens chats. With no chat service to reach, the chat asked for is logged.
 */
public class FuguConfig {

    private static FuguConfig instance;

    public static synchronized FuguConfig getInstance() {
        if (instance == null) {
            instance = new FuguConfig();
        }
        return instance;
    }

    /**
     * Opens the chat of a transaction (a task) between two users, on a named channel with tags.
     */
    public void showPeerChat(String transactionId, String userUniqueKey, String otherUniqueKey,
                             String channelName, ArrayList<String> tags) {
        Map<String, Object> chat = new LinkedHashMap<>();
        chat.put("transaction_id", transactionId);
        chat.put("user_unique_key", userUniqueKey);
        chat.put("other_user_unique_key", otherUniqueKey);
        chat.put("channel_name", channelName);
        chat.put("tags", new ArrayList<>(tags));
        Log.i("FuguConfig", "Peer chat opened: " + chat);
    }
}
