// Stand-in for com.baron.MPSharedPreferences' preferences file (g_2) and its editor, backed by the
// context's SharedPreferences. As with any editor, puts are stored only when e() commits them.
package com.baron.MPSharedPreferences;

import android.content.SharedPreferences;

public final class g_2 {
    private final SharedPreferences prefs;

    g_2(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public long a(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public String b(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public boolean c(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public int d(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    /** The editor. */
    public Editor f() {
        return new Editor(prefs.edit());
    }

    public static final class Editor {
        private final SharedPreferences.Editor editor;

        Editor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        public Editor a(String key, String value) {
            editor.putString(key, value);
            return this;
        }

        public Editor b(String key, long value) {
            editor.putLong(key, value);
            return this;
        }

        public Editor f(String key, boolean value) {
            editor.putBoolean(key, value);
            return this;
        }

        public Editor g(String key, int value) {
            editor.putInt(key, value);
            return this;
        }

        /** Commits the puts made through this editor. */
        public boolean e() {
            return editor.commit();
        }
    }
}
