package com.lanviza.util.constants;

/**
 * Class names of views and host engines that capture treats in a special way.
 */
public class ViewTypes {
    public static final String UNITY_PLAYER_CLASS = "com.unity3d.player.UnityPlayer";
    /**
     * A nested class, so it uses the '$' binary-name form, not the dotted source name.
     */
    public static final String UNITY_SURFACE_VIEW_CLASS = "com.unity3d.player.UnityPlayer$SurfaceView";
    public static final String FLUTTER_PLUGIN_CLASS = "com.lanviza.flutter.LanvizaFlutterPlugin";
    /** Ad views are found by this class-name prefix, which also names their network. */
    public static final String CLASS_NAME_PREFIX = "com.google.android.gms.ads.";
}
