/* Stand-in for the StartApp SDK, which is not here: it shows no ads, and every load answers
 * no-fill on the main thread. */
package com.startapp.sdk.ads.banner;

import android.app.Activity;
import android.view.View;

/** A plain empty view. */
public class Banner extends View {
    public Banner(Activity activity) { super(activity); }
}
