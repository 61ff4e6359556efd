/*
 * Drives MainActivity under Robolectric through its buttons, timer messages, rate dialog and saved
 * preferences, then checks the texts and state that result. Each test seeds the activity's private
 * preferences and starts it through launch, which fills the shared app and a fields. tearDown
 * closes whatever is still running, so tests that relaunch must call close between runs. Timer
 * work runs by calling the update handler directly through tick, while dialog answers and the
 * activity's own timer posts need the main looper idled. Expected counter texts are rebuilt from
 * lived() with the activity's own formatNumber, so they hold whatever the clock reads.
 */
package com.cynoto.lifecalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Store addresses the rate feature is expected to open: the market scheme first, then the web
     * page when nothing handles the market link.
     */
    static final String MARKET = "market://details?id=com.example.lifecalculator";
    static final String WEB = "https://play.google.com/store/apps/details?id=com.example.lifecalculator";

    /**
     * Controller of the running activity; it is null once close has run, which tells tearDown
     * there is nothing left to close.
     */
    ActivityController<MainActivity> app;
    MainActivity a;

    /** Saves the given settings where the activity keeps them, then launches it. */
    void launch(Map<String, Integer> saved) {
        app = Robolectric.buildActivity(MainActivity.class);
        // Preferences are written through the created but not yet set-up activity, so onCreate
        // already finds them; commit finishes the write before setup runs.
        SharedPreferences.Editor ed = app.get().getPreferences(Context.MODE_PRIVATE).edit();
        saved.forEach(ed::putInt);
        ed.commit();
        // setup runs create, start and resume, so the first screen and any rate dialog exist when
        // launch returns.
        a = app.setup().get();
    }

    /** Pauses and destroys the running activity, as leaving the app does. */
    void close() {
        // Pause comes first because the tests find settings in preferences only after pause has
        // run.
        app.pause().stop().destroy();
        app = null;
    }

    @After
    public void tearDown() {
        if (app != null) {
            close();
        }
    }

    /**
     * Month is zero-based as in Calendar, so Calendar.MARCH with day 1 is shown as 3/1.
     */
    static Map<String, Integer> born(int year, int month, int day, int hour, int min) {
        return Map.of("YEAR", year, "MONTH", month, "DAY", day, "HOUR", hour, "MIN", min);
    }

    void click(int id) {
        // performClick returns false when the view has no click listener, so a missing binding
        // fails here rather than at a later text check.
        assertTrue(a.findViewById(id).performClick());
    }

    /** Clicks a button of the open rate dialog; the dialog hands the click on through the main looper. */
    void answer(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Handles one of the timer threads' messages now, on the main thread. */
    void tick(int what) {
        // Handling the message directly runs the update synchronously, without the timer threads
        // or the looper; the tests use 0 for the counters, 2 for the heart and 3 for the lungs.
        a.updateHandler.handleMessage(Message.obtain(a.updateHandler, what));
    }

    /** Milliseconds from the birth moment to the moment the last message was handled. */
    long lived() {
        // currentTime moves when a message is handled, so after tick this matches the moment the
        // shown texts were computed.
        return a.currentTime.getTime() - a.birthCalendar.getTimeInMillis();
    }

    int saved(String key) {
        // -1 marks a key the activity never wrote.
        return a.getPreferences(Context.MODE_PRIVATE).getInt(key, -1);
    }

    // ---- what the user does on the screen

    @Test
    public void startShowsTodayAtMidnightInEnglishAndTicks() throws Exception {
        // With no saved keys the birth moment defaults to today at 00:00; the minute shows two
        // digits while the hour shows one.
        launch(Map.of());
        Calendar today = new GregorianCalendar();
        assertEquals("" + today.get(Calendar.YEAR), text(R.id.tvYear));
        assertEquals("" + (today.get(Calendar.MONTH) + 1), text(R.id.tvMonth));
        assertEquals("" + today.get(Calendar.DAY_OF_MONTH), text(R.id.tvDay));
        assertEquals("0", text(R.id.tvHour));
        assertEquals("00", text(R.id.tvMin));
        assertEquals("I was born on:", text(R.id.idBorn));
        assertEquals("EN", text(R.id.btnLang));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        String first = text(R.id.tvDif);
        // Sleeping past one second lets the activity's own timer post an update, and idling the
        // main looper runs it, so the seconds counter must have changed.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(first, text(R.id.tvDif));
    }

    /**
     * The ru qualifier sets the device locale, so the activity starts with Russian labels and its
     * language button reads RU.
     */
    @Test
    @Config(qualifiers = "ru")
    public void startFollowsRussianLocale() {
        launch(Map.of());
        assertEquals("Я родился:", text(R.id.idBorn));
        assertEquals("RU", text(R.id.btnLang));
    }

    @Test
    public void birthButtonsStepWithCarryAndCountersFollow() {
        // From 1 March 2001, a non-leap year, day minus borrows into February 28, and minute minus
        // from 00:00 borrows through hour and day to 27 23:59.
        launch(born(2001, Calendar.MARCH, 1, 0, 0));
        click(R.id.btnDayMinus);
        assertEquals("28", text(R.id.tvDay));
        assertEquals("2", text(R.id.tvMonth));
        click(R.id.btnMinMinus);
        assertEquals("27 23:59", text(R.id.tvDay) + " " + text(R.id.tvHour) + ":" + text(R.id.tvMin));
        click(R.id.btnMinPlus);
        click(R.id.btnMinPlus);
        click(R.id.btnHourPlus);
        click(R.id.btnHourPlus);
        click(R.id.btnHourMinus);
        // Two minute pluses from 27 23:59 carry to 28 0:01, then hour plus twice and minus once
        // gives 28 1:01.
        assertEquals("28 1:01", text(R.id.tvDay) + " " + text(R.id.tvHour) + ":" + text(R.id.tvMin));
        click(R.id.btnMonthPlus);
        click(R.id.btnMonthPlus);
        click(R.id.btnMonthMinus);
        click(R.id.btnDayPlus);
        click(R.id.btnYearMinus);
        click(R.id.btnYearMinus);
        click(R.id.btnYearPlus);
        // Month plus twice and minus once gives March 28, day plus makes 29, and year minus twice
        // and plus once lands on 2000; the month field prints one-based.
        assertEquals("3/29/2000", text(R.id.tvMonth) + "/" + text(R.id.tvDay) + "/" + text(R.id.tvYear));

        // Message 0 reads the shown fields into birthCalendar and recomputes every counter;
        // comparing whole seconds ignores leftover milliseconds.
        tick(0);
        assertEquals(new GregorianCalendar(2000, Calendar.MARCH, 29, 1, 1).getTimeInMillis() / 1000,
                a.birthCalendar.getTimeInMillis() / 1000);
        long ms = lived();
        long days = ms / 86400000;
        assertEquals(a.formatNumber(ms / 1000), text(R.id.tvDif));
        assertEquals(a.formatNumber(days), text(R.id.tvDays));
        assertEquals(a.formatNumber(ms / 3600000), text(R.id.tvHours));
        assertEquals(a.formatNumber(ms / 60000), text(R.id.tvMins));
        // The expected hair text repeats the activity's integer division, so truncation matches;
        // for example 9000 days gives 125 * 9000 / 300 = 3750.
        assertEquals(a.formatNumber(125 * days / 300), text(R.id.tvHair));
        assertEquals(a.formatNumber(days / 10) + " (" + a.formatNumber(days / 30) + ")", text(R.id.tvFinger));
        // Only the whole-years prefix of the toe text, up to its colon, is checked.
        assertTrue(text(R.id.tvToe).startsWith(a.yearsBetween(a.birthCalendar.getTime(), a.currentTime) + ":"));
    }

    @Test
    public void futureBirthBlanksCountersAndHidesImages() {
        // 1 January of next year lies ahead of any current date, so after messages 0 and 2 the
        // counters must be blank and both pulse images hidden.
        launch(born(new GregorianCalendar().get(Calendar.YEAR) + 1, Calendar.JANUARY, 1, 0, 0));
        tick(0);
        tick(2);
        for (int id : new int[] {R.id.tvDif, R.id.tvDays, R.id.tvToe, R.id.tvBirth, R.id.tvHeartBeats, R.id.tvAir}) {
            assertEquals("", text(id));
        }
        assertEquals(View.INVISIBLE, a.heartImage.getVisibility());
        assertEquals(View.INVISIBLE, a.lungsImage.getVisibility());
    }

    @Test
    public void heartRateButtonsAndBeatCounters() {
        launch(born(2000, Calendar.JANUARY, 1, 0, 0));
        click(R.id.btnBPMPlus);
        assertEquals("73", text(R.id.tvBPM));
        // Hiding the heart first makes the toggle visible to the test: each message 2 flips it,
        // here to visible and then back to invisible.
        a.heartImage.setVisibility(View.INVISIBLE);
        tick(2);
        assertEquals(View.VISIBLE, a.heartImage.getVisibility());
        // Beats are lived milliseconds times the rate over 60000; one day, 86400000 ms at 73,
        // gives 105120.
        assertEquals(a.formatNumber(lived() * 73 / 60000), text(R.id.tvHeartBeats));
        // Lived time is cut to whole seconds before multiplying, the same rounding order the text
        // must follow.
        assertEquals(a.formatNumber(lived() / 1000 * 73 * 13 / 6000), text(R.id.tvBlood));
        tick(2);
        assertEquals(View.INVISIBLE, a.heartImage.getVisibility());
    }

    @Test
    public void breathingRateButtonsAndAirCounters() {
        launch(born(2000, Calendar.JANUARY, 1, 0, 0));
        click(R.id.btnRespMinus);
        assertEquals("14", text(R.id.tvResp));
        a.lungsImage.setVisibility(View.INVISIBLE);
        tick(3);
        assertEquals(View.VISIBLE, a.lungsImage.getVisibility());
        assertEquals(a.formatNumber(lived() * 14 / 60000), text(R.id.tvBreaths));
        // For one day at 14, the air text is 86400 * 14 * 5 / 600 = 10080.
        assertEquals(a.formatNumber(lived() / 1000 * 14 * 5 / 600), text(R.id.tvAir));
        tick(3);
        assertEquals(View.INVISIBLE, a.lungsImage.getVisibility());
    }

    @Test
    public void languageButtonSwitchesLabelsAndBack() {
        launch(Map.of());
        // Each press switches between the English and Russian label sets, and the button shows the
        // language now in use.
        click(R.id.btnLang);
        assertEquals("RU", text(R.id.btnLang));
        assertEquals("Я родился:", text(R.id.idBorn));
        assertEquals("до след. ДР:", text(R.id.idBirth));
        click(R.id.btnLang);
        assertEquals("EN", text(R.id.btnLang));
        assertEquals("until birthday:", text(R.id.idBirth));
    }

    @Test
    public void colourButtonStepsThroughSixBackgrounds() {
        launch(Map.of());
        // Backgrounds in the order the presses reach them; only the sixth switches the texts to
        // the light colour pair checked below.
        int[] backgrounds = {R.color.white, R.color.ltyellow, R.color.ltgreen, R.color.ltblue, R.color.ltpink, R.color.back};
        for (int i = 0; i < backgrounds.length; i++) {
            click(R.id.btnColor);
            boolean dark = i == backgrounds.length - 1;
            assertEquals(a.getColor(backgrounds[i]), ((ColorDrawable) a.mainLayout.getBackground()).getColor());
            assertEquals(dark ? 0xFFFFFFFF : 0xFF1A7980, ((TextView) a.findViewById(R.id.tvDif)).getCurrentTextColor());
            assertEquals(dark ? 0xFFFFFFDD : 0xFF000000, ((TextView) a.findViewById(R.id.idBorn)).getCurrentTextColor());
        }
    }

    @Test
    public void ratePromptYesOpensTheStoreAndStopsAsking() {
        // A saved START of 2 makes this launch the one that shows the rate dialog during setup.
        launch(Map.of("START", 2));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.rate_title), shadowOf(dialog).getTitle().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        // The positive answer opens the market link, and after pause ASK is stored as 0, which the
        // last test shows keeps the dialog away.
        assertEquals(MARKET, shadowOf(a).getNextStartedActivity().getDataString());
        app.pause();
        assertEquals(0, saved("ASK"));
    }

    @Test
    public void rateLinkFallsBackToTheWebPageThenAToast() {
        launch(Map.of());
        // checkActivities makes starting an unresolved intent fail, so with nothing registered
        // both store links fail and a toast is shown.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(R.id.btnRate);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("Could not open Google play", ShadowToast.getTextOfLatestToast());

        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only the web intent gets a resolver, so the market link still fails while the web
        // fallback now starts.
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(WEB)), browser);
        click(R.id.btnRate);
        assertEquals(WEB, shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void settingsAreKeptForTheNextLaunch() {
        // Year minus, heart rate minus and breathing rate plus are stored when close pauses and
        // come back on the next launch with no seeded keys; June prints as 6.
        launch(born(1990, Calendar.JUNE, 15, 8, 30));
        click(R.id.btnYearMinus);
        click(R.id.btnBPMMinus);
        click(R.id.btnRespPlus);
        close();
        launch(Map.of());
        assertEquals("6/15/1989 8:30", text(R.id.tvMonth) + "/" + text(R.id.tvDay) + "/" + text(R.id.tvYear)
                + " " + text(R.id.tvHour) + ":" + text(R.id.tvMin));
        assertEquals("71", text(R.id.tvBPM));
        assertEquals("16", text(R.id.tvResp));
        app.pause();
        // After two launches the stored count is 2, the value that makes the next launch prompt,
        // as in the rate tests.
        assertEquals(2, saved("START"));
    }

    // ---- the rules behind the counters and the prompt

    @Test
    public void formatNumberGroupsDigitsInThrees() {
        launch(Map.of());
        // Digits are grouped in threes from the right with a space, and inner groups keep their
        // leading zeros, as in 1 005.
        assertEquals("999", a.formatNumber(999));
        assertEquals("1 005", a.formatNumber(1005));
        assertEquals("12 000 050", a.formatNumber(12000050));
        assertEquals("1 002 003 004", a.formatNumber(1002003004));
    }

    @Test
    public void yearsBetweenCountsOnlyCompleteYears() {
        launch(Map.of());
        GregorianCalendar birth = new GregorianCalendar(2000, Calendar.MAY, 10, 10, 0, 0);
        // A year counts only once the exact birth time is reached: one second before it the result
        // is still 19.
        assertEquals(19, a.yearsBetween(birth.getTime(), new GregorianCalendar(2020, Calendar.MAY, 9, 23, 0).getTime()));
        assertEquals(19, a.yearsBetween(birth.getTime(), new GregorianCalendar(2020, Calendar.MAY, 10, 9, 59, 59).getTime()));
        assertEquals(20, a.yearsBetween(birth.getTime(), new GregorianCalendar(2020, Calendar.MAY, 10, 10, 0, 0).getTime()));
    }

    @Test
    public void countdownTargetsTheNextBirthday() {
        // one birthday still ahead this year, one already past
        for (int hoursAhead : new int[] {51, -48}) {
            // 51 hours puts the birthday more than two days ahead; -48 puts it two days behind, so
            // the next one is about 363 days off.
            GregorianCalendar birth = new GregorianCalendar();
            birth.add(Calendar.HOUR_OF_DAY, hoursAhead);
            // Moving back twenty years gives a past birth whose anniversary falls hoursAhead from
            // now.
            birth.add(Calendar.YEAR, -20);
            launch(born(birth.get(Calendar.YEAR), birth.get(Calendar.MONTH), birth.get(Calendar.DAY_OF_MONTH),
                    birth.get(Calendar.HOUR_OF_DAY), birth.get(Calendar.MINUTE)));
            tick(0);
            long left = a.birthdayCalendar.getTimeInMillis() - a.currentTime.getTime();
            long expected = hoursAhead > 0 ? hoursAhead * 3600000L : 365 * 86400000L + hoursAhead * 3600000L;
            // The tolerance of a day plus 61 s covers a 366-day year, the seconds dropped from the
            // saved birth minute, and time passing between steps.
            assertTrue(left + " ms left", Math.abs(left - expected) < 86400000L + 61000);
            assertEquals(a.birthdayCalendar.get(Calendar.DAY_OF_MONTH), birth.get(Calendar.DAY_OF_MONTH));
            long s = left / 1000;
            // The countdown prints days, then hours, minutes and seconds padded to two digits;
            // 183845 s shows 2:03:04:05.
            assertEquals(String.format("%d:%02d:%02d:%02d", s / 86400, s / 3600 % 24, s / 60 % 60, s % 60), text(R.id.tvBirth));
            // Closing inside the loop lets the second pass launch a fresh activity.
            close();
        }
    }

    @Test
    public void ratesStopAtTheirBounds() {
        launch(Map.of());
        // A hundred presses each way pass both bounds, so the rates stop at 120 and 30 at the top
        // and 40 and 10 at the bottom.
        for (int i = 0; i < 100; i++) {
            click(R.id.btnBPMPlus);
            click(R.id.btnRespPlus);
        }
        assertEquals("120 30", text(R.id.tvBPM) + " " + text(R.id.tvResp));
        for (int i = 0; i < 100; i++) {
            click(R.id.btnBPMMinus);
            click(R.id.btnRespMinus);
        }
        assertEquals("40 10", text(R.id.tvBPM) + " " + text(R.id.tvResp));
    }

    @Test
    public void promptComesOnTheThirdLaunchUntilAnswered() {
        for (int launch = 1; launch <= 3; launch++) {
            launch(Map.of());
            // Starting from empty preferences, only the third launch shows the dialog; each launch
            // reads the count that the previous close saved on pause.
            assertEquals(launch == 3, ShadowAlertDialog.getLatestAlertDialog() != null);
            if (launch < 3) {
                close();
            }
        }
        answer(DialogInterface.BUTTON_NEUTRAL);
        app.pause();
        assertEquals("later restarts the count", 0, saved("START"));
        close();

        // A count above the threshold still prompts, and cancelling resets the count as later
        // does.
        launch(Map.of("START", 5));
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        app.pause();
        assertEquals("cancel restarts the count", 0, saved("START"));
        close();

        launch(Map.of("START", 5));
        answer(DialogInterface.BUTTON_NEGATIVE);
        app.pause();
        assertEquals("no stops asking", 0, saved("ASK"));
        close();

        // reset forgets earlier dialogs so the null check reflects only this launch; with ASK at 0
        // from the no answer, even START 5 brings no prompt.
        ShadowAlertDialog.reset();
        launch(Map.of("START", 5));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
