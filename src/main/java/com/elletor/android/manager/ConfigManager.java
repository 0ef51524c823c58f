/*
 * Keeps the app's single Config in memory and as Gson JSON in the default SharedPreferences under
 * one key. configLoaded replaces the config, saves it and announces it on the event bus.
 * loadConfig restores it from preferences when memory is empty, and updateConfig starts
 * ConfigApiIntentService. The lookup methods read the category/collection mapping of whatever
 * config is loaded.
 */
package com.elletor.android.manager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.elletor.android.api.BusProvider;
import com.elletor.android.api.ConfigApiIntentService;
import com.elletor.android.model.Config;

import java.util.ArrayList;

public class ConfigManager {
    private static final String PREFS_KEY = "config_manager_config";

    private static ConfigManager instance;
    private Config config;

    private ConfigManager() {
    }

    public static ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }

    public Config getConfig() {
        return config;
    }

    /**
     * The bus post is handed to the main looper, so subscribers get it on the main thread whatever
     * thread calls this. The Runnable reads the field when it runs, so two quick calls both post
     * the newer config.
     */
    public void configLoaded(Context context, Config config) {
        this.config = config;
        saveConfig(context, config);
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                BusProvider.getInstance().post(ConfigManager.this.config);
            }
        });
    }

    private void saveConfig(Context context, Config config) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit()
                .putString(PREFS_KEY,
                        new Gson().toJson(config)
                )
                .apply();
    }

    /**
     * Returns true at once if a config is already in memory. Otherwise it parses the saved JSON
     * and returns false when nothing was saved or parsing gave null.
     */
    public boolean loadConfig(Context context) {
        boolean success = true;
        if (config != null) {
            success = true;
        } else {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            String configJson = sharedPreferences.getString(PREFS_KEY, null);
            if (configJson != null) {
                config = new Gson().fromJson(configJson, Config.class);
            }
            success = config != null;
        }
        return success;
    }

    public void updateConfig(Context context) {
        Intent i = new Intent(context, ConfigApiIntentService.class);
        context.startService(i);
    }

    /**
     * A linear scan returns the collection id of the first mapping whose category id matches. It
     * returns null when there is no config, no mapping list or no match, and a null categoryId
     * matches nothing because equals(null) is false.
     */
    public String findMappingCollectionId(String categoryId) {
        String collectionId = null;
        if (config != null && config.getCollectionCategoryMapping() != null) {
            for (Config.CollectionCategoryMapping mapping : config.getCollectionCategoryMapping()) {
                if (mapping.getCategoryId().equals(categoryId)) {
                    collectionId = mapping.getCollectionId();
                    break;
                }
            }
        }

        return collectionId;
    }

    /**
     * Works the other way from findMappingCollectionId: it returns the category id of the first
     * mapping whose collection id matches, or null.
     */
    public String findMappingCategoryId(String collectionId) {
        String categoryId = null;
        if (config != null && config.getCollectionCategoryMapping() != null) {
            for (Config.CollectionCategoryMapping mapping : config.getCollectionCategoryMapping()) {
                if (mapping.getCollectionId().equals(collectionId)) {
                    categoryId = mapping.getCategoryId();
                    break;
                }
            }
        }
        return categoryId;
    }

    public ArrayList<Config.CollectionCategoryMapping> getMapping() {
        return config == null ? null : config.getCollectionCategoryMapping();
    }
}
