/*
 * Builds lists of apps that can be started, for choosing the target of the open_app action.
 * launchable() asks which activities answer the home-screen launcher intent. installed() walks
 * every installed package and keeps those that have a launch intent. Both drop this app's own
 * package, and both sort by label ignoring case.
 */
package com.pelnoren.edgepad;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** 列出手机上可启动的应用，给「打开应用」动作选用 */
public class Apps {

    /**
     * One app: its package name and the label shown to the user.
     */
    public static class Item {
        public final String pkg;
        public final String label;
        Item(String pkg, String label) { this.pkg = pkg; this.label = label; }
    }

    /** 有桌面入口的应用 */
    public static List<Item> launchable(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        Intent q = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> apps = pm.queryIntentActivities(q, 0);
        List<Item> out = new ArrayList<>();
        for (ResolveInfo ri : apps) {
            if (ri.activityInfo == null) continue;
            String pkg = ri.activityInfo.packageName;
            if (pkg.equals(ctx.getPackageName())) continue;
            // A package with several launcher activities appears once, with the label of its first
            // activity.
            if (contains(out, pkg)) continue;
            out.add(new Item(pkg, ri.loadLabel(pm).toString()));
        }
        sort(out);
        return out;
    }

    /** 装在手机上、能启动的全部应用（排除自己） */
    public static List<Item> installed(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        List<Item> out = new ArrayList<>();
        for (ApplicationInfo ai : pm.getInstalledApplications(0)) {
            if (ai.packageName.equals(ctx.getPackageName())) continue;
            // A package without a launch intent, such as a background service, is left out.
            if (pm.getLaunchIntentForPackage(ai.packageName) == null) continue;
            out.add(new Item(ai.packageName, pm.getApplicationLabel(ai).toString()));
        }
        sort(out);
        return out;
    }

    /**
     * Linear search by package name, so building the list grows with the square of its size.
     */
    private static boolean contains(List<Item> list, String pkg) {
        for (Item it : list) if (it.pkg.equals(pkg)) return true;
        return false;
    }

    private static void sort(List<Item> list) {
        Collections.sort(list, new Comparator<Item>() {
            @Override public int compare(Item a, Item b) {
                // Sorts by label ignoring case, so "maps" and "Maps" sort together; equal labels
                // keep their order, because Collections.sort is stable.
                return a.label.compareToIgnoreCase(b.label);
            }
        });
    }
}
