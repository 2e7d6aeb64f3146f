/*
 * Replaces the typefaces of TextViews under a view with bundled Roboto assets. A style key such as
 * "Bold" or "Light" maps to an asset path in fontPaths. loadTypeface creates each typeface once
 * and keeps it in typefaceCache, which all callers share as static state. The apply methods walk
 * the view tree depth-first: applyStyledFont keeps each view's current style, while the others
 * force one weight.
 */
package com.alreren.spender.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class FontManager {
    /**
     * Maps each style key to an asset path inside the app's assets.
     */
    static Map fontPaths = new HashMap();
    /**
     * Maps each style key to its created Typeface; loadTypeface fills it on first use.
     */
    static Map typefaceCache = new HashMap();

    static {
        fontPaths.put("Thin","fonts/Roboto-Thin.ttf");
        fontPaths.put("Bold", "fonts/Roboto-Bold.ttf");
        fontPaths.put("Normal", "fonts/Roboto-Normal.ttf");
        fontPaths.put("Italic", "fonts/Roboto-Italic.ttf");
        fontPaths.put("Light", "fonts/Roboto-Light.ttf");
    }

    /**
     * Picks the key from the view's current style: bold, italic and normal map to their own file.
     * Bold-italic matches no case and keeps Normal, and a view with no typeface gets Thin.
     */
    static Typeface getTypefaceForStyle(Context context, Typeface typeface) {
        String style = "Normal";
        if (typeface != null) {
            switch (typeface.getStyle()) {
                case Typeface.BOLD:
                    style = "Bold";
                    break;
                case Typeface.ITALIC:
                    style = "Italic";
                    break;
                case Typeface.NORMAL:
                    style = "Normal";
                    break;
            }
        }
        else {
            style = "Thin";
        }
        return loadTypeface(context, style);
    }

    static Typeface loadTypeface(Context context, String style) {
        String fontPath = (String)fontPaths.get(style);
        // The cache is checked by key, so the first caller's Context supplies the assets, and
        // later calls just return the cached object.
        if (!typefaceCache.containsKey(style)) {
            typefaceCache.put(style, Typeface.createFromAsset(context.getAssets(), fontPath));
        }
        return (Typeface) typefaceCache.get(style);
    }

    public static void applyStyledFont(Context context, View root) {
        // A TextView is treated as a leaf and restyled. Subclasses such as Button and EditText
        // count as TextViews, and views that are neither TextView nor ViewGroup are left alone.
        if (!(root instanceof TextView)) {
            if (root instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) root;
                int count = viewGroup.getChildCount();
                for (int i = 0; i < count; i++) {
                    applyStyledFont(context, viewGroup.getChildAt(i));
                }
                return;
            }
            return;
        }
        TextView tv = (TextView) root;
        tv.setTypeface(getTypefaceForStyle(context, tv.getTypeface()));
    }

    /**
     * Uses the same walk as applyStyledFont, but every TextView gets Light whatever its style.
     * applyNormalFont and applyThinFont do the same with their own weight.
     */
    public static void applyLightFont(Context context, View root) {
        if (!(root instanceof TextView)) {
            if (root instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) root;
                int count = viewGroup.getChildCount();
                for (int i = 0; i < count; i++) {
                    applyLightFont(context, viewGroup.getChildAt(i));
                }
                return;
            }
            return;
        }
        TextView tv = (TextView) root;
        tv.setTypeface(loadTypeface(context, "Light"));
    }

    public static void applyNormalFont(Context context, View root) {
        if (!(root instanceof TextView)) {
            if (root instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) root;
                int count = viewGroup.getChildCount();
                for (int i = 0; i < count; i++) {
                    applyNormalFont(context, viewGroup.getChildAt(i));
                }
                return;
            }
            return;
        }
        TextView tv = (TextView) root;
        tv.setTypeface(loadTypeface(context, "Normal"));
    }

    public static void applyThinFont(Context context, View root) {
        if (!(root instanceof TextView)) {
            if (root instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) root;
                int count = viewGroup.getChildCount();
                for (int i = 0; i < count; i++) {
                    applyThinFont(context, viewGroup.getChildAt(i));
                }
                return;
            }
            return;
        }
        TextView tv = (TextView) root;
        tv.setTypeface(loadTypeface(context, "Thin"));
    }
}
