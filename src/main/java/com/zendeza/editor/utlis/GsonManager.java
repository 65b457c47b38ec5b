package com.zendeza.editor.utlis;

import android.content.Context;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * One shared Gson for the whole app. The *Uri methods use a second Gson that writes and reads
 * android.net.Uri fields as plain strings (UriSerializer / UriDeserializer).
 */
public class GsonManager {
    private static GsonManager instance;
    private final Gson gson = new Gson();
    private final Gson uriGson = new GsonBuilder()
            .registerTypeAdapter(Uri.class, new UriSerializer())
            .registerTypeAdapter(Uri.class, new UriDeserializer())
            .create();

    public static synchronized GsonManager getInstance() {
        if (instance == null) {
            instance = new GsonManager();
        }
        return instance;
    }

    public String toJson(Object object) {
        return gson.toJson(object);
    }

    /**
     * Returns null for null or empty json; malformed json throws JsonSyntaxException.
     */
    public <T> T convert(String json, Class<T> cls) {
        return gson.fromJson(json, cls);
    }

    public String toJsonUri(Object object) {
        return uriGson.toJson(object);
    }

    public <T> T convertUri(String json, Class<T> cls) {
        return uriGson.fromJson(json, cls);
    }

    /**
     * Reads a text file from assets, e.g. "province.json". Returns what was read before any error.
     */
    public static String getJson(Context context, String fileName) {
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.getAssets().open(fileName), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        } catch (IOException e) {
            L.INSTANCE.e("GsonManager", "getJson " + fileName + " " + e);
        }
        return builder.toString();
    }
}
