/*
 * Asks the matchmaking server for the meeting slots free for both this user and a person; the
 * answer reaches the callback on the main thread through MatchmakingApi.send.
 */
package api;

import android.content.Context;

import common.AppSettings;

import model.MatchmakingPerson;

import net.RequestCallback;

import org.json.JSONObject;

/**
 * Meetings with a person on the matchmaking server.
 */
public class MeetingApi {
    /**
     * Asks for the person's free slots that miss the busy times given under "user1"; the server
     * holds them for this user until one is booked or they are released.
     */
    public static void findFreeSlots(Context context, MatchmakingPerson person, JSONObject times, RequestCallback callback) {
        // The times object is sent unchanged as a nested value, with no onOk step.
        MatchmakingApi.send("free-slots", MatchmakingApi.body("user", AppSettings.getUserId(), "person", person.getId(),
                "times", times), callback, null);
    }
}
