// Stand-in for the ad SDK's banner view, which no registry here serves: a plain View that the
// layout inflates. It loads, shows and tracks no ad, so the lifecycle calls have nothing to do.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Takes the request; no ad is fetched. */
    public void loadAd(AdRequest request) {
    }

    /** Called from the activity's onDestroy. */
    public void destroy() {
    }

    /** Called from the activity's onPause. */
    public void pause() {
    }

    /** Called from the activity's onResume. */
    public void resume() {
    }
}
