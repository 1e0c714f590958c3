/*
 * Small static helpers for the neural editor: whether a network is connected, the path of a folder
 * under the app's files directory, and a reordering of the style array that moves premium styles
 * ahead. Nothing is kept between calls.
 */
package com.jallera.demoeditor.neurallib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Arrays;
import java.util.Comparator;

import imageloader.ImageUtils;

/**
 * Helpers of the neural editor: network state, cache folders and the order of the styles.
 */
public class NeuralUtils {

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which counts as offline.
        return network != null && network.isConnected();
    }

    /** The path of the folder in the app's own storage, ending in "/", made when missing. */
    public static String getFolderPath(Context context, String folder) {
        return ImageUtils.getDirectory(context, "", folder).getPath() + "/";
    }

    /** Puts the premium styles first, keeping the given order otherwise. */
    public static void prepareStyles(NeuralActivity.FilterStyle[] styles) {
        Arrays.sort(styles, new Comparator<NeuralActivity.FilterStyle>() {
            @Override
            public int compare(NeuralActivity.FilterStyle a, NeuralActivity.FilterStyle b) {
                // The arguments are reversed so true sorts before false; Arrays.sort on objects is
                // stable, so each group keeps its input order, e.g. [A, B*, C, D*] with * premium
                // becomes [B*, D*, A, C].
                return Boolean.compare(b.isPremium(), a.isPremium());
            }
        });
    }
}
