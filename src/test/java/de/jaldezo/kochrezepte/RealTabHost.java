package de.jaldezo.kochrezepte;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/**
 * Host side: Robolectric's own TabHost shadow keeps tabs without their indicator views, which ActRecipeDetail
 * reads. These empty shadows (robolectric.properties) let Android's real TabHost code run instead.
 */
public class RealTabHost {

    @Implements(TabHost.class)
    public static class Host extends org.robolectric.shadows.ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
