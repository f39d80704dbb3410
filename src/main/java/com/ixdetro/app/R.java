package com.ixdetro.app;

public final class R {
    private R() {}
    public static final class color { private color() {} public static int ocheBg = 2131034183, ic_launcher_background = 2131034168; }
    public static final class drawable { private drawable() {} public static int ic_launcher_background = 2131165280, ic_launcher_foreground = 2131165281, splash = 2131165298, oche_cam_scope = 2131165296, oche_cam_undo = 2131165297, tv_banner = 2131165302; }
    public static final class mipmap { private mipmap() {} public static int ic_launcher = 2131492864, ic_launcher_foreground = 2131492866, ic_launcher_round = 2131492867, ic_launcher_background = 2131492865; }
    public static final class layout { private layout() {} public static int activity_main = 2131427356; }
    public static final class string { private string() {} public static int title_activity_main = 2131558442, custom_url_scheme = 2131558437, app_name = 2131558428, package_name = 2131558439; }
    public static final class style { private style() {} public static int AppTheme_NoActionBarLaunch = 2131623943, AppTheme_NoActionBar = 2131623942, AppTheme = 2131623941; }
    public static final class id { private id() {} public static int oche_cam_on = 2131230845; }
    public static final class xml { private xml() {} public static int file_paths = 2131755009, config = 2131755008; }
}
