/*
 * Holds the one ordered list of bindable actions, each with a stored key, a display label and a
 * group name, filled once in the static block. The other methods read that list. groups() and
 * inGroup() build grouped menus from it. find() and describe() turn a stored value back into a
 * label. openAppValue() and openAppPackage() write and read the extra argument that "open_app"
 * carries.
 */
package com.pelnoren.edgepad;

import java.util.ArrayList;
import java.util.List;

/**
 * 全量可绑定动作目录——单一定义处。
 */
public class ActionCatalog {

    /**
     * One catalog entry, which cannot change after it is built; only this class creates entries,
     * through add().
     */
    public static class Def {
        public final String key;     // 存进 Config 的值
        public final String label;   // 显示名
        public final String group;   // 分组名
        Def(String key, String label, String group) {
            this.key = key; this.label = label; this.group = group;
        }
    }

    /**
     * The order of the add() calls below sets the order seen through all(), groups() and
     * inGroup().
     */
    private static final List<Def> LIST = new ArrayList<>();
    static {
        // Added first, so "其它" becomes the first group in groups() even though its other entries
        // would come last.
        add("none",           "不绑定",        "其它");

        add("back",           "返回",          "导航");
        add("home",           "回到主屏",      "导航");
        add("recents",        "最近任务",      "导航");
        add("previous_app",   "上一个应用",    "导航");

        add("notifications",  "通知面板",      "面板");
        add("quick_settings", "快捷设置",      "面板");
        add("power_dialog",   "电源菜单",      "面板");

        add("screenshot",     "截屏",          "屏幕与工具");
        add("lock_screen",    "锁屏",          "屏幕与工具");
        add("torch",          "手电筒",        "屏幕与工具");
        add("split_screen",   "分屏",          "屏幕与工具");

        add("volume_up",      "音量 +",        "声音");
        add("volume_down",    "音量 −",        "声音");
        add("mute",           "静音",          "声音");
        add("media_play",     "播放 / 暂停",   "声音");
        add("media_next",     "下一首",        "声音");
        add("media_prev",     "上一首",        "声音");

        add("open_app",       "打开应用",      "应用");
        add("search",         "搜索",          "应用");
        add("assist",         "语音助手",      "应用");
        add("system_settings","系统设置",      "应用");
    }

    private static void add(String key, String label, String group) {
        LIST.add(new Def(key, label, group));
    }

    /**
     * Returns the list itself, not a copy.
     */
    public static List<Def> all() { return LIST; }

    /** 所有出现过的分组（去重，保持顺序） */
    public static List<String> groups() {
        List<String> g = new ArrayList<>();
        for (Def d : LIST) if (!g.contains(d.group)) g.add(d.group);
        return g;
    }

    public static List<Def> inGroup(String group) {
        List<Def> out = new ArrayList<>();
        for (Def d : LIST) if (d.group.equals(group)) out.add(d);
        return out;
    }

    /**
     * Linear search by exact key; gives null for an unknown key, so callers must handle that, as
     * describe() does.
     */
    public static Def find(String key) {
        for (Def d : LIST) if (d.key.equals(key)) return d;
        return null;
    }

    /** 把存的 key 翻成给人看的名字（open_app 显示应用名） */
    public static String describe(String key) {
        String k = Config.key(key);
        String arg = Config.arg(key);
        // An open_app value with no argument falls through to the catalog label "打开应用" instead.
        if ("open_app".equals(k) && !arg.isEmpty()) {
            int i = arg.indexOf('|');
            // Shows only the text after the first '|'; for the argument "com.a|Maps" this gives
            // "打开 Maps", and with no '|' the whole argument is shown.
            return "打开 " + (i >= 0 ? arg.substring(i + 1) : arg);
        }
        Def d = find(k);
        return d != null ? d.label : "不绑定";
    }

    /** open_app 的存值 "open_app:包名|应用名" */
    public static String openAppValue(String pkg, String label) {
        return "open_app:" + pkg + "|" + label;
    }

    /** 从 open_app 的存值里取包名（启动应用用） */
    public static String openAppPackage(String value) {
        String arg = Config.arg(value);
        int i = arg.indexOf('|');
        // The text before the first '|'; "open_app:com.a|Maps" yields "com.a", and an argument
        // with no '|' is returned whole.
        return i >= 0 ? arg.substring(0, i) : arg;
    }
}
