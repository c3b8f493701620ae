package jp.co.torvefen.ARHazardScopeKG;

public final class R {
    public static final class string {
        public static final int CacheClear_OK=0x7f050003;
        public static final int GPSUnable_Cancel=0x7f050009;
        public static final int GPSUnable_OK=0x7f05000b;
        public static final int CacheClear_Message=0x7f050002;
        public static final int CacheClear_Title=0x7f050004;
        public static final int AlertBeforeCache_Message=0x7f050000;
        public static final int UpdatingLocation_Message=0x7f05000d;
        public static final int GPSUnable_Message=0x7f05000a;
        public static final int GPSUnable_Title=0x7f05000c;
        public static final int GPSPermission_Message=0x7f050007;
        public static final int CacheClear_Cancel=0x7f050001;
        public static final int GPSPermission_Title=0x7f050008;
        public static final int CameraPermission_Title=0x7f050006;
        public static final int CameraPermission_Message=0x7f050005;
    }
    public static final class layout {
        public static final int main=0x7f040000;
        public static final int webactivity=0x7f040001;
    }
    public static final class color {
        public static final int UpdatingLocation_Background=0x7f010000;
    }
    public static final class id {
        public static final int FrameLayout1=0x7f030001;
        public static final int webView1=0x7f030008;
        public static final int imageButton1=0x7f030005;
        public static final int splashView1=0x7f030007;
        public static final int cameraView1=0x7f030003;
        public static final int FrameTop=0x7f030002;
        public static final int FixedLayout1=0x7f030000;
        public static final int linearLayout1=0x7f030006;
        public static final int frameLayout1=0x7f030004;
    }
    public static final class drawable {
        public static final int icon=0x7f020001;
        public static final int gui_close_button=0x7f020000;
        public static final int splash=0x7f020002;
    }
}
