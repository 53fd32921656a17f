/*
 * Wraps a person's server JSON. Most getters read the kept JSONObject on each call, while fromJson
 * copies contact confirmation, chat permission, categories, state and hidden into fields that are
 * read or changed directly. Changes to state and hidden stay in the fields and never reach the
 * JSON.
 */
package model;

import android.text.TextUtils;

import java.util.Map;

import org.json.JSONObject;

/**
 * A person the matchmaking offers, as the server describes them to the signed-in user.
 */
public class MatchmakingPerson {
    public boolean contactConfirmed;
    /**
     * Boxed so it has three values: null when the server sent no "chatAllowed" key, otherwise its
     * boolean.
     */
    public Boolean chatAllowed;
    /**
     * Null when the JSON has no "categories" object, unlike MatchmakingUser, which always gets a
     * map.
     */
    public Map<String, CategorySelection> categories;
    private JSONObject json;
    private int state;
    private boolean hidden;

    public static MatchmakingPerson fromJson(JSONObject json) {
        MatchmakingPerson person = new MatchmakingPerson();
        person.json = json;
        // optBoolean gives false for a missing key, and optInt below gives 0.
        person.contactConfirmed = json.optBoolean("contactConfirmed");
        person.chatAllowed = json.has("chatAllowed") ? json.optBoolean("chatAllowed") : null;
        JSONObject categories = json.optJSONObject("categories");
        person.categories = categories != null ? CategorySelection.fromJson(categories) : null;
        person.state = json.optInt("state");
        person.hidden = json.optBoolean("hidden");
        return person;
    }

    private String text(String name) {
        // The null fallback makes a missing key return null rather than an empty string.
        return json.optString(name, null);
    }

    public String getId() { return text("id"); }

    public String getName() { return text("name"); }

    public String getJobTitle() { return text("jobTitle"); }

    public String getCompany() { return text("company"); }

    public String getAbout() { return text("about"); }

    public String getQuote() { return text("quote"); }

    public String getLanguage() { return text("language"); }

    public String getImageUrl() { return text("imageUrl"); }

    public String getPhone() { return text("phone"); }

    public String getMobile() { return text("mobile"); }

    public String getEmail() { return text("email"); }

    public String getWebsite() { return text("website"); }

    public String getLinkedin() { return text("linkedin"); }

    public String getTwitter() { return text("twitter"); }

    public String getInstagram() { return text("instagram"); }

    public String getFacebook() { return text("facebook"); }

    public String getYoutube() { return text("youtube"); }

    public String getExternalUrl() { return text("externalUrl"); }

    /**
     * A person from outside the matchmaking, known by a URL.
     */
    public boolean isExternal() {
        // An empty or missing "externalUrl" counts as not external.
        return !TextUtils.isEmpty(getExternalUrl());
    }

    public boolean hasMeetings() { return json.optBoolean("meetings"); }

    public boolean isHideable() { return json.optBoolean("hideable"); }

    public boolean isRequestSent() { return json.optBoolean("requestSent"); }

    /**
     * The bit of the state that hiding this person sets.
     */
    public int getMark() { return json.optInt("mark", 4); }

    public int getState() { return state; }

    /**
     * Changes only the field, which getState reads; the JSON keeps its old value.
     */
    public void setState(int state) { this.state = state; }

    public boolean isHidden() { return hidden; }

    public void setHidden(boolean hidden) { this.hidden = hidden; }
}
