/*
 * Gson fills the private fields by reflection, matching JSON keys to field names exactly, so
 * renaming a field breaks parsing. Keys that are absent leave 0 or null.
 */
package com.example.swbindingsdk.bean;

/**
 * The gameUpdate answer.
 */
public class SwIntroductionBean {
    private UpdateGamePlugin update_game_plugin;

    public UpdateGamePlugin getUpdate_game_plugin() {
        return update_game_plugin;
    }

    public static class UpdateGamePlugin {
        private int need_update;
        private String download_url;
        private String update_content;

        public int getNeed_update() {
            return need_update;
        }

        public String getDownload_url() {
            return download_url;
        }

        public String getUpdate_content() {
            return update_content;
        }
    }
}
