/*
 * Builds the whole information screen in code, with no layout file: onCreate stacks a title, a
 * subtitle, two rounded cards, a support button and a version line into one vertical column inside
 * a ScrollView, then makes the scroll view the content. Every size goes through dp so spacing
 * scales with screen density, and tv creates each text view with the same size, color and typeface
 * rules. The school button opens a web page, and the support button hands off to supportTapped,
 * which tries AdMob, then the house ad, and falls back to a thank-you toast.
 */
package dev.pages.shalvit_piano.twa;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The information page: a scrolling page that tells what the app is and does,
 * shows a card for the online school with a link to its site, offers a
 * support button and shows the app name and version.
 */
public final class AboutActivity extends Activity {

    /**
     * ARGB colors shared by the status bar, backgrounds, text and card borders; the leading 0xFF
     * makes each one fully opaque.
     */
    private static final int DEEP  = 0xFF0B1730;
    private static final int PANEL = 0xFF172554;
    private static final int GOLD  = 0xFFD4AF37;
    private static final int NAVY  = 0xFF14264C;
    private static final int CREAM = 0xFFF7EFDD;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The status bar takes the same DEEP as the page background so the two read as one
        // surface.
        getWindow().setStatusBarColor(DEEP);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(DEEP);

        // A ScrollView takes only one direct child, so every block goes into this column rather
        // than into the scroll view itself.
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        // dp returns a float and the cast truncates, e.g. 20 dp at density 2.75 gives 55 px and at
        // 1.5 gives 30.
        int p = (int) dp(20);
        col.setPadding(p, p, p, p);
        scroll.addView(col);

        // Passing true, true makes the title bold serif; see tv.
        col.addView(tv("Aria Piano", 26, 0xFFFFFFFF, true, true));
        TextView sub = tv("A grand piano in your hands", 14, GOLD, false, false);
        // Each child gets its own LayoutParams because its topMargin is set separately, and one
        // shared object would give every view the same margin.
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        slp.topMargin = (int) dp(2);
        col.addView(sub, slp);

        LinearLayout aboutCard = new LinearLayout(this);
        aboutCard.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable aboutBg = new GradientDrawable();
        aboutBg.setColor(PANEL);
        aboutBg.setCornerRadius(dp(18));
        // The border keeps gold's RGB and replaces its alpha with 0x66 (102 of 255, about 40%),
        // giving a faint gold line. A stroke width of 1 is in raw pixels, not dp.
        aboutBg.setStroke(1, (GOLD & 0x00FFFFFF) | 0x66000000);
        aboutCard.setBackground(aboutBg);
        // pad is reused below for the school card's padding.
        int pad = (int) dp(18);
        aboutCard.setPadding(pad, pad, pad, pad);
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        alp.topMargin = (int) dp(18);
        col.addView(aboutCard, alp);

        aboutCard.addView(tv("About this piano", 17, 0xFFFFFFFF, true, true));
        TextView aboutBody = tv(
                "Aria Piano is a real, playable keyboard that lives on your phone, in full "
                        + "landscape, the way a real keyboard sits. The keyboard fills the whole "
                        + "screen and the eight voices — Piano, Strings, Soft Pad, Guitar, Bass "
                        + "Guitar, Flute, Sax and Violin — sit along the top. Every sound is made "
                        + "on the phone itself, note by note, so it plays instantly with no "
                        + "internet and no waiting. Play chords with several fingers, slide for a "
                        + "glissando, hold the sustain pedal, change the playing key to any of the "
                        + "twelve keys, shape the sound with real reverb, chorus and delay, and the "
                        + "app names the chord you are holding as you play. Find any chord, light "
                        + "up any scale, walk the Circle of Fifths, play full chords from the pads, "
                        + "build a progression, practice songs as their notes fall onto the keys, "
                        + "record your playing and keep your songs on the phone.",
                14.5f, CREAM, false, false);
        LinearLayout.LayoutParams abp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        abp.topMargin = (int) dp(8);
        aboutCard.addView(aboutBody, abp);

        LinearLayout schoolCard = new LinearLayout(this);
        schoolCard.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(NAVY);
        cardBg.setCornerRadius(dp(18));
        // Uses the same translucent gold stroke as the about card so the two cards match.
        cardBg.setStroke(1, (GOLD & 0x00FFFFFF) | 0x66000000);
        schoolCard.setBackground(cardBg);
        schoolCard.setPadding(pad, pad, pad, pad);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        clp.topMargin = (int) dp(14);
        col.addView(schoolCard, clp);

        schoolCard.addView(tv("Aria Online School", 17, 0xFFFFFFFF, true, true));
        TextView body = tv("Aria Piano comes from Aria Online School, a real online school for "
                        + "ages 2 to adult, with live classes, real teachers and real certificates. "
                        + "Music is one of its schools within the school.",
                14.5f, CREAM, false, false);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        blp.topMargin = (int) dp(8);
        schoolCard.addView(body, blp);

        Button go = new Button(this);
        go.setText("Visit our school");
        // Keeps the label as written instead of any all-caps transform the button style applies.
        go.setAllCaps(false);
        go.setTextSize(16);
        go.setTypeface(Typeface.DEFAULT_BOLD);
        go.setTextColor(NAVY);
        GradientDrawable gb = new GradientDrawable();
        gb.setColor(GOLD);
        // A 26 dp radius on a 52 dp tall button gives fully rounded ends.
        gb.setCornerRadius(dp(26));
        go.setBackground(gb);
        LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) dp(52));
        glp.topMargin = (int) dp(14);
        schoolCard.addView(go, glp);
        go.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // ACTION_VIEW with an https Uri lets the system choose a browser or app that
                // handles the link.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://music-school.example"));
                startActivity(i);
            }
        });

        Button support = new Button(this);
        support.setText("Support Aria Piano");
        support.setAllCaps(false);
        support.setTextSize(14.5f);
        support.setTypeface(Typeface.DEFAULT_BOLD);
        support.setTextColor(GOLD);
        GradientDrawable sb = new GradientDrawable();
        sb.setColor(PANEL);
        sb.setCornerRadius(dp(26));
        // Unlike the card borders, this outline is opaque gold on a panel fill, so it stands apart
        // from the gold-filled school button.
        sb.setStroke(1, GOLD);
        support.setBackground(sb);
        LinearLayout.LayoutParams spl = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) dp(52));
        spl.topMargin = (int) dp(14);
        col.addView(support, spl);
        support.setOnClickListener(new View.OnClickListener() {
            // The ad and toast logic lives in supportTapped, so the listener stays a single call.
            @Override public void onClick(View v) { supportTapped(); }
        });

        TextView version = tv("Aria Piano, version 3.1.1", 12, 0xFF9FB0D8, false, false);
        // The view is full width, so CENTER is what moves the text to the middle instead of the
        // left edge.
        version.setGravity(android.view.Gravity.CENTER);
        LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        vlp.topMargin = (int) dp(18);
        col.addView(version, vlp);

        // The content view is set only after the whole tree is built, so it is attached once,
        // already complete.
        setContentView(scroll);
    }

    /**
     * Converts dp to pixels using the screen density, e.g. dp(18) at density 3 gives 54.
     */
    private float dp(float v) { return v * getResources().getDisplayMetrics().density; }

    /**
     * setTextSize(float) reads sp as scaled pixels, so the text follows the user's font size
     * setting. With serif, bold is applied through Typeface.create. Bold without serif uses
     * DEFAULT_BOLD, and with neither the default typeface stays.
     */
    private TextView tv(String s, float sp, int color, boolean bold, boolean serif) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        if (serif) t.setTypeface(Typeface.create(Typeface.SERIF, bold ? Typeface.BOLD : Typeface.NORMAL));
        else if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    /**
     * Offers a rewarded ad and thanks the user for the support. If no ad can
     * be shown, or anything fails, the thanks is shown anyway.
     */
    private void supportTapped() {
        // One Runnable is shared by every path below, so each outcome ends in the same toast.
        final Runnable thanks = new Runnable() {
            @Override public void run() {
                Toast.makeText(AboutActivity.this,
                        "Thank you for supporting Aria Piano.",
                        Toast.LENGTH_LONG).show();
            }
        };
        try {
            // Runs on every tap, before the branch, whichever network ends up being used.
            HouseAds.init(this);
            // admobLive is true only when the unit ids are non-empty and the remote admob switch
            // is on. With no rewarded ad loaded, Ads.showRewarded starts a load and runs thanks at
            // once; otherwise thanks runs when the reward is earned.
            if (AdsConfig.admobLive()) {
                Ads.showRewarded(this, thanks);
                return;
            }
            // A false return means the house ad could not be shown, so thanks runs here directly.
            // When the ad is shown, either callback runs it.
            if (!HouseAds.showRewarded(this, new HouseAds.RewardCallback() {
                @Override public void onReward() { thanks.run(); }
                @Override public void onClosed() { thanks.run(); }
            })) thanks.run();
        } catch (Throwable never) {
            thanks.run();
        }
    }
}
