package jp.co.torvefen.ARHazardScope;

import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import jp.co.torvefen.ARHazardScopeKG.R;
import jp.co.torvefen.D3;

/**
 * The "updating location" message shown over the screen while GPS waits for its first fix. Show and
 * hide may be called from any thread; the view changes on the UI thread and the engine is told too.
 */
public class GPSMessageViewManager {
    static GL2JNIActivity activity;

    public static void initGPSMessageView(GL2JNIActivity gl2jniActivity) {
        activity = gl2jniActivity;
        TextView message = new TextView(activity);
        message.setText(R.string.UpdatingLocation_Message);
        message.setBackgroundColor(activity.getResources().getColor(R.color.UpdatingLocation_Background));
        message.setTextColor(0xFFFFFFFF);
        message.setPadding(16, 16, 16, 16);
        message.setVisibility(View.GONE);
        activity.addContentView(message, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        activity.message = message;
    }

    public static void showGPSMessageView() {
        setVisibility(true);
    }

    public static void hideGPSMessageView() {
        setVisibility(false);
    }

    private static void setVisibility(final boolean visible) {
        final GL2JNIActivity target = activity;
        target.runOnUiThread(new Runnable() {
            public void run() {
                target.message.setVisibility(visible ? View.VISIBLE : View.GONE);
                // keep it above the 3D view, which is added after it
                target.message.bringToFront();
                D3.setGPSMessageVisibility(visible);
            }
        });
    }
}
