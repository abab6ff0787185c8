/*
 * Keeps the custom attributes and the last profile as Gson JSON strings in a private
 * SharedPreferences file, under one key each. Each set replaces the stored value and writes it
 * with commit, which returns only after the write is done. Each get decodes a new object from the
 * stored text.
 */
package com.zalsavo.faar.service.profile;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorrizo.usercontext.protocol.profile.Profile;
import com.google.gson.Gson;
import com.qlabs.profile.CustomAttributes;

/**
 * The custom attributes and the last profile, kept on the device.
 */
public class ProfileStore {

    private static final String KEY_ATTRIBUTES = "custom_attributes";
    private static final String KEY_PROFILE = "profile";

    private final SharedPreferences prefs;
    private final Gson gson = new Gson();

    public ProfileStore(Context context) {
        this.prefs = context.getSharedPreferences("faar_profile", Context.MODE_PRIVATE);
    }

    public final CustomAttributes getCustomAttributes() {
        String json = this.prefs.getString(KEY_ATTRIBUTES, null);
        // With nothing stored yet, an empty CustomAttributes is answered instead of null.
        return json == null ? new CustomAttributes() : this.gson.fromJson(json, CustomAttributes.class);
    }

    public final void setCustomAttributes(CustomAttributes attributes) {
        this.prefs.edit().putString(KEY_ATTRIBUTES, this.gson.toJson(attributes)).commit();
    }

    /** Null before the first profile came. */
    public final Profile getProfile() {
        String json = this.prefs.getString(KEY_PROFILE, null);
        return json == null ? null : this.gson.fromJson(json, Profile.class);
    }

    public final void setProfile(Profile profile) {
        // commit writes synchronously, so a getProfile right after this call reads this profile.
        this.prefs.edit().putString(KEY_PROFILE, this.gson.toJson(profile)).commit();
    }
}
