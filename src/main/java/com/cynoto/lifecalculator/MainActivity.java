/*
 * Shows a live count of how much time has passed since a birth moment the user sets, along with
 * estimated heartbeats, blood volume, breaths, air, hair and nail growth, age in
 * years:days:hours:minutes:seconds and a countdown to the next birthday. onCreate restores the
 * birth fields, rates and rating-prompt counters from activity-private SharedPreferences, and
 * onPause writes them back. onCreate then builds a main-thread Handler and starts three daemon
 * threads that post message codes to it: 0 every second refreshes the time counters, 2 and 3 blink
 * the heart and lung images at intervals derived from bpm and respRate, and 1 hides both images
 * when a rate is zero. The button handlers change the shared birth fields, rates, language and
 * color mode, and the handler reads these on its next message. applyColorScheme sets every view's
 * color and label text, so it must run after all views are looked up.
 */
package com.cynoto.lifecalculator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.appbrain.g;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class MainActivity extends Activity {

    /**
     * A single Date reused by every handler message; handleMessage resets it from the system clock
     * before taking any difference, so every value shown for one message uses the same instant.
     */
    Date currentTime;
    /**
     * The birth moment; each tick the handler subtracts it from now, and onPlusMinusClick rebuilds
     * it from the birth fields and shifts it by one unit.
     */
    GregorianCalendar birthCalendar;
    /**
     * Scratch calendar for the birthday computations, fully reset with set(...) each time it is
     * used, so nothing from the previous tick carries over.
     */
    GregorianCalendar birthdayCalendar;
    /**
     * Written only by respThread: 30000 / respRate milliseconds between lung toggles, or 1000 when
     * the rate is zero.
     */
    long respIntervalMs;
    /**
     * Written only by bpmThread: 30000 / bpm milliseconds between heart toggles, or 1000 when bpm
     * is zero.
     */
    long bpmIntervalMs;
    /**
     * Default used when no stored value exists; onBPMClick keeps button changes within 40 to 120.
     */
    int bpm = 72;
    /**
     * Default used when no stored value exists; onRespClick keeps button changes within 10 to 30.
     */
    int respRate = 15;
    SharedPreferences prefs;
    Thread secondsThread;
    ImageView heartImage;
    ImageView lungsImage;
    Handler updateHandler;
    /**
     * Ranges over 0 to 5 and is cycled by onColorclick; applyColorScheme picks the background from
     * it, and the click handlers pick the white pair of text colors for 0 and the other pair for 1
     * to 5.
     */
    int colorMode;
    /**
     * 0 selects English labels and 1 selects Russian ones in applyColorScheme; the initial value
     * comes from the device locale.
     */
    int language;
    LinearLayout mainLayout;

    TextView monthView;
    TextView dayView;
    TextView yearView;
    TextView hourView;
    TextView minuteView;
    TextView value1View;
    TextView value2View;
    TextView value3View;
    TextView value4View;
    TextView monthLabel;
    TextView dayLabel;
    TextView yearLabel;
    TextView hourLabel;
    TextView minuteLabel;
    TextView birthView;
    TextView secondsView;
    TextView bornLabel;
    TextView knowLabel;
    TextView timeLabel;
    TextView timeOrLabel;
    TextView bpmLabel;
    TextView bpmUnitLabel;
    TextView heartBeatsView;
    TextView heartBeatsLabel;
    TextView airView;
    TextView airLabel;
    TextView respUnitLabel;
    TextView breathsLabel;
    TextView breathsView;
    TextView daysView;
    TextView hoursView;
    TextView minsView;
    TextView daysLabel;
    TextView hoursLabel;
    TextView minsLabel;
    TextView hairView;
    TextView fingerView;
    TextView lifeLabel;
    TextView hairLabel;
    TextView fingerLabel;
    TextView lifeUnitLabel;
    TextView lifeView;
    Thread bpmThread;
    Thread respThread;
    /**
     * All three timer threads loop while this is 0; onDestroy sets it to 1, and each thread leaves
     * its loop after its current sleep.
     */
    int stopped;
    TextView bpmView;
    TextView respView;
    TextView respLabel;
    TextView bloodView;
    TextView bloodLabel;
    TextView birthdayLabel;
    TextView birthdayUnitLabel;
    Button langButton;
    /**
     * Used as the text color of the value views in color mode 0.
     */
    int primaryTextColor = Color.WHITE;
    /**
     * Used as the text color of the labels in color mode 0.
     */
    int secondaryTextColor = 0xFFFFFFDD;
    /**
     * Despite its name, applyColorScheme uses this as the text color of the value views in color
     * modes 1 to 5, not as a background.
     */
    int nightBackgroundColor = 0xFF1A7980;
    /**
     * Used as the text color of the labels in color modes 1 to 5.
     */
    int nightTextColor = Color.BLACK;

    AdView adView;
    AdRequest adRequest;

    /**
     * 1 while the rating dialog may still be shown; the yes and no buttons set it to 0, and
     * onPause persists it, so the prompt stops for good.
     */
    int askRate = 1;
    /**
     * Number of launches since the counter was last reset; onCreate adds one per launch, and the
     * later and cancel actions reset it to 0.
     */
    int launchCount = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView adds content, so this call and
        // the fullscreen flag come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.main);

        mainLayout = (LinearLayout) findViewById(R.id.MainLinearLayout);

        // The display width in pixels is used below to size the large counters in proportion to
        // the screen.
        WindowManager wm = getWindowManager();
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // The ad view is paused, resumed and destroyed with the activity in onPause, onResume and
        // onDestroy.
        adView = (AdView) this.findViewById(R.id.adView);

        adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        g.a(this);


        monthView = (TextView) findViewById(R.id.tvMonth);
        dayView = (TextView) findViewById(R.id.tvDay);
        yearView = (TextView) findViewById(R.id.tvYear);
        hourView = (TextView) findViewById(R.id.tvHour);
        minuteView = (TextView) findViewById(R.id.tvMin);
        value1View = (TextView) findViewById(R.id.tv1);
        value2View = (TextView) findViewById(R.id.tv2);
        value3View = (TextView) findViewById(R.id.tv3);
        value4View = (TextView) findViewById(R.id.tv4);

        monthLabel = (TextView) findViewById(R.id.idMonth);
        dayLabel = (TextView) findViewById(R.id.idDay);
        yearLabel = (TextView) findViewById(R.id.idYear);
        hourLabel = (TextView) findViewById(R.id.idHour);
        minuteLabel = (TextView) findViewById(R.id.idMin);
        bornLabel = (TextView) findViewById(R.id.idBorn);
        knowLabel = (TextView) findViewById(R.id.idKnow);
        timeLabel = (TextView) findViewById(R.id.idTime);
        timeOrLabel = (TextView) findViewById(R.id.idTime2);

        airLabel = (TextView) findViewById(R.id.idAir);
        airView = (TextView) findViewById(R.id.tvAir);
        respLabel = (TextView) findViewById(R.id.idResp);
        respUnitLabel = (TextView) findViewById(R.id.idResp2);

        respView = (TextView) findViewById(R.id.tvResp);

        daysView = (TextView) findViewById(R.id.tvDays);
        hoursView = (TextView) findViewById(R.id.tvHours);
        minsView = (TextView) findViewById(R.id.tvMins);
        daysLabel = (TextView) findViewById(R.id.idDays);
        hoursLabel = (TextView) findViewById(R.id.idHours);
        minsLabel = (TextView) findViewById(R.id.idMins);
        hairLabel = (TextView) findViewById(R.id.idHair);
        hairView = (TextView) findViewById(R.id.tvHair);
        fingerLabel = (TextView) findViewById(R.id.idFinger);
        fingerView = (TextView) findViewById(R.id.tvFinger);

        lifeUnitLabel = (TextView) findViewById(R.id.idToe);
        lifeView = (TextView) findViewById(R.id.tvToe);

        lifeLabel = (TextView) findViewById(R.id.idLife);

        heartImage = (ImageView) findViewById(R.id.Heart);

        bpmView = (TextView) findViewById(R.id.tvBPM);
        bpmLabel = (TextView) findViewById(R.id.idBPM);
        bpmUnitLabel = (TextView) findViewById(R.id.idBPM2);

        heartBeatsView = (TextView) findViewById(R.id.tvHeartBeats);
        heartBeatsLabel = (TextView) findViewById(R.id.idHeartBeats);

        lungsImage = (ImageView) findViewById(R.id.Lungs);

        breathsLabel = (TextView) findViewById(R.id.idBreaths);
        breathsView = (TextView) findViewById(R.id.tvBreaths);
        bloodLabel = (TextView) findViewById(R.id.idBlood);
        bloodView = (TextView) findViewById(R.id.tvBlood);

        langButton = (Button) findViewById(R.id.btnLang);

        secondsView = (TextView) findViewById(R.id.tvDif);
        // Size is given in raw pixels as a fraction of screen width, e.g. a 1080 px wide screen
        // gives 1080 / 13 = 83 px text.
        secondsView.setTextSize(TypedValue.COMPLEX_UNIT_PX, metrics.widthPixels / 13);

        birthView = (TextView) findViewById(R.id.tvBirth);
        birthView.setTextSize(TypedValue.COMPLEX_UNIT_PX, metrics.widthPixels / 13);

        birthdayLabel = (TextView) findViewById(R.id.idBirth);
        birthdayUnitLabel = (TextView) findViewById(R.id.idBirth2);

        // The age string is longer-lived and larger: 1080 / 8 = 135 px on a 1080 px wide screen.
        lifeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, metrics.widthPixels / 8);


        currentTime = new Date();
        // A new GregorianCalendar holds the current time, so its fields serve as defaults for an
        // unset birth date, and its year becomes startYear for the birthday countdown.
        birthCalendar = new GregorianCalendar();
        startYear = birthCalendar.get(Calendar.YEAR);
        birthdayCalendar = new GregorianCalendar();


        prefs = getPreferences(Context.MODE_PRIVATE);

        // Only a Russian locale selects Russian labels; every other language falls back to
        // English.
        String defaultLanguage = Locale.getDefault().getLanguage();
        if (defaultLanguage.equals("ru")) {
            language = 1;
        } else {
            language = 0;
        }


        askRate = prefs.getInt("ASK", askRate);
        launchCount = prefs.getInt("START", launchCount);
        // The incremented count is written back in onPause, so the third launch after a reset
        // reaches the threshold of 3 checked at the end of onCreate.
        launchCount += 1;

        bpm = prefs.getInt("BPM", bpm);
        respRate = prefs.getInt("RR", respRate);
        prefs.getInt("LAUNCHED", 0);

        // With nothing stored, the birth moment defaults to today at 00:00, which makes every
        // counter start near zero.
        birthYear = prefs.getInt("YEAR", birthCalendar.get(Calendar.YEAR));
        birthMonth = prefs.getInt("MONTH", birthCalendar.get(Calendar.MONTH));
        birthDay = prefs.getInt("DAY", birthCalendar.get(Calendar.DAY_OF_MONTH));
        birthHour = prefs.getInt("HOUR", 0);
        birthMinute = prefs.getInt("MIN", 0);
        // Seconds are set to 0 because the app stores and edits the birth moment only to the
        // minute.
        birthCalendar.set(birthYear, birthMonth, birthDay, birthHour, birthMinute, 0);

        // Calendar.MONTH is zero-based, so the stored month is shown plus one, e.g. stored 0 is
        // shown as 1.
        monthView.setText("" + (birthMonth + 1));
        dayView.setText("" + birthDay);
        yearView.setText("" + birthYear);
        hourView.setText("" + birthHour);
        // Minutes are zero-padded to two digits, e.g. 5 is shown as 05; hours are not padded.
        if (birthMinute < 10) {
            minuteView.setText("0" + birthMinute);
        } else {
            minuteView.setText("" + birthMinute);
        }
        bpmView.setText("" + bpm);
        respView.setText("" + respRate);

        // The color mode always starts at 0 on launch, so the first branch below is the one taken
        // here.
        colorMode = 0;
        int backgroundColor = primaryTextColor;
        int fontColor = secondaryTextColor;

        if (colorMode == 0) {
            backgroundColor = primaryTextColor; //default white
            fontColor = secondaryTextColor;
        } else {
            backgroundColor = nightBackgroundColor;
            fontColor = nightTextColor;
        }

        applyColorScheme(backgroundColor, fontColor);
        // Created on the main thread, so the handler runs on the UI thread; the timer threads
        // touch views only by posting message codes to it.
        updateHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // обновляем TextView

                currentTime.setTime(System.currentTimeMillis());
                // Milliseconds since birth; every counter below is derived from this one value by
                // integer division.
                long diffInMs = currentTime.getTime() - birthCalendar.getTimeInMillis();
                long diffInSec = diffInMs / 1000;
                // A birth moment in the future gives a negative difference, so all counters are
                // blanked and both images hidden. The switch is skipped entirely, so heart and
                // lung messages cannot show the images again until the birth moment is in the
                // past.
                if (diffInMs < 0) {
                    secondsView.setText("");
                    heartBeatsView.setText("");
                    airView.setText("");
                    breathsView.setText("");
                    bloodView.setText("");
                    daysView.setText("");
                    hoursView.setText("");
                    minsView.setText("");
                    hairView.setText("");
                    fingerView.setText("");
                    lifeView.setText("");
                    birthView.setText("");
                    heartImage.setVisibility(View.INVISIBLE);
                    lungsImage.setVisibility(View.INVISIBLE);
                } else {
                    // Message codes are 0 from the seconds thread, 1 when a rate is zero, 2 from
                    // the heart thread and 3 from the lung thread.
                    switch (msg.what) {
                        case 0:
                            secondsView.setText(formatNumber(diffInSec));
                            // Whole days, hours and minutes are truncated, e.g. 90,061,000 ms is 1
                            // day, 25 hours and 1501 minutes. The millisecond constants fit in int
                            // before the long division.
                            long diffInDays = diffInMs / (24 * 60 * 60 * 1000);
                            daysView.setText(formatNumber(diffInDays));
                            long diffInHours = diffInMs / (60 * 60 * 1000);
                            hoursView.setText(formatNumber(diffInHours));
                            long diffInMin = diffInMs / (60 * 1000);
                            minsView.setText(formatNumber(diffInMin));
                            // Multiplies first so small day counts are not lost to truncation,
                            // e.g. 300 days gives 125 * 300 / 300 = 125.
                            hairView.setText(formatNumber(125 * diffInDays / 300));
                            // Shows two growth figures, the first from days / 10 and the one in
                            // parentheses from days / 30, e.g. 100 days gives "10 (3)".
                            fingerView.setText(formatNumber(diffInDays / 10) +
                                    " (" + formatNumber(diffInDays / 30) + ")");

                            // The birthday is rebuilt in the year the screen was opened,
                            // startYear, not the birth year. If that moment is still ahead it
                            // steps back one year, so the result is the most recent anniversary at
                            // or before now.
                            birthdayCalendar.set(startYear, birthMonth, birthDay, birthHour, birthMinute, 0);
                            long diffForBirthday = currentTime.getTime() - birthdayCalendar.getTimeInMillis();
                            if (diffForBirthday < 0) {
                                birthdayCalendar.add(Calendar.YEAR, -1);
                                diffForBirthday = currentTime.getTime() - birthdayCalendar.getTimeInMillis();
                            }

                            // Splits the time since the last anniversary by successive
                            // subtraction, e.g. 90,061,000 ms leaves 1 day, then 1 hour, 1 minute
                            // and 1 second.
                            long dDiff = diffForBirthday / (24 * 60 * 60 * 1000);
                            diffForBirthday -= dDiff * 24 * 60 * 60 * 1000;
                            long hDiff = diffForBirthday / (60 * 60 * 1000);
                            diffForBirthday -= hDiff * 60 * 60 * 1000;
                            long mDiff = diffForBirthday / (60 * 1000);
                            diffForBirthday -= mDiff * 60 * 1000;
                            long sDiff = diffForBirthday / (1000);

                            // Full years come from calendar fields rather than milliseconds, so
                            // leap years and month lengths do not skew the count.
                            long yDiff = yearsBetween(birthCalendar.getTime(), currentTime);
                            // Days are not padded but hours, minutes and seconds are, e.g. 24
                            // years, 3 days, 5:07:09 gives "24:3:05:07:09".
                            String lifeString = "" + yDiff + ":";
                            lifeString += "" + dDiff + ":";
                            if (hDiff < 10) {
                                lifeString += "0";
                            }
                            lifeString += hDiff + ":";
                            if (mDiff < 10) {
                                lifeString += "0";
                            }
                            lifeString += mDiff + ":";
                            if (sDiff < 10) {
                                lifeString += "0";
                            }
                            lifeString += sDiff;
                            lifeView.setText(lifeString);
                            // Rebuilds the anniversary in startYear again, this time to find the
                            // next one. If it has already passed, it steps one year forward. A
                            // lenient GregorianCalendar turns a 29 February birth into 1 March in
                            // non-leap years.
                            birthdayCalendar.set(startYear, birthMonth, birthDay, birthHour, birthMinute, 0);
                            diffForBirthday = birthdayCalendar.getTimeInMillis() - currentTime.getTime();
                            // At the exact anniversary the difference is 0, not negative, so the
                            // countdown shows 0:00:00:00 instead of jumping a year ahead.
                            if (diffForBirthday < 0) {
                                birthdayCalendar.add(Calendar.YEAR, 1);
                                diffForBirthday = birthdayCalendar.getTimeInMillis() - currentTime.getTime();
                            }

                            // Same day, hour, minute and second split as for the age string,
                            // applied to the time remaining.
                            long daysTD = diffForBirthday / (24 * 60 * 60 * 1000);
                            diffForBirthday -= daysTD * 24 * 60 * 60 * 1000;
                            long hoursTD = diffForBirthday / (60 * 60 * 1000);
                            diffForBirthday -= hoursTD * 60 * 60 * 1000;
                            long minutesTD = diffForBirthday / (60 * 1000);
                            diffForBirthday -= minutesTD * 60 * 1000;
                            long secondsTD = diffForBirthday / 1000;
                            // Days are not padded but the other fields are, e.g. 12 days and
                            // 3:04:05 remaining gives "12:03:04:05".
                            String birthdayString = "";
                            birthdayString += daysTD + ":";

                            if (hoursTD < 10) {
                                birthdayString += "0";
                            }
                            birthdayString += hoursTD + ":";

                            if (minutesTD < 10) {
                                birthdayString += "0";
                            }
                            birthdayString += minutesTD + ":";

                            if (secondsTD < 10) {
                                birthdayString += "0";
                            }
                            birthdayString += secondsTD;

                            birthView.setText(birthdayString);
                            break;
                        // Sent instead of a blink when a rate is zero; it hides both images, so
                        // both stay hidden even if only one rate is zero.
                        case 1:
                            heartImage.setVisibility(View.INVISIBLE);
                            lungsImage.setVisibility(View.INVISIBLE);
                            break;
                        // Each message flips the image, so one full show-and-hide takes two
                        // intervals. The counters are refreshed only on the tick that shows it,
                        // once per beat.
                        case 2:
                            if (heartImage.getVisibility() != View.INVISIBLE) {
                                heartImage.setVisibility(View.INVISIBLE);
                            } else {
                                // Beats since birth at the chosen rate, e.g. one hour (3,600,000
                                // ms) at 72 bpm gives 3,600,000 * 72 / 60000 = 4320.
                                heartBeatsView.setText(formatNumber(diffInMs * bpm / 60000));
                                heartImage.setVisibility(View.VISIBLE);
                                // Computed in integer arithmetic with the division last, e.g. 60 s
                                // at 72 bpm gives 60 * 72 * 13 / 6000 = 56160 / 6000 = 9.
                                bloodView.setText(formatNumber(diffInSec * bpm * 13 / 6000));
                            }
                            break;

                        // Same two-interval toggle as the heart, driven by respThread; breaths and
                        // air are refreshed only when the lungs appear.
                        case 3:
                            if (lungsImage.getVisibility() != View.INVISIBLE) {
                                lungsImage.setVisibility(View.INVISIBLE);
                            } else {
                                // Breaths since birth, e.g. one hour at 15 per minute gives
                                // 3,600,000 * 15 / 60000 = 900.
                                breathsView.setText(formatNumber(diffInMs * respRate / 60000));
                                lungsImage.setVisibility(View.VISIBLE);
                                // Integer arithmetic with the division last, e.g. 60 s at 15 per
                                // minute gives 60 * 15 * 5 / 600 = 7, truncated from 7.5.
                                airView.setText(formatNumber(diffInSec * respRate * 5 / 600));
                            }
                            break;
                    }
                }
            }
        };
        // The flag must be 0 and the handler must exist before the threads start, because their
        // loops test the flag and post to the handler at once.
        stopped = 0;
        startTimers();
        // The rating dialog appears only while askRate is still 1 and this is at least the third
        // launch since the last reset.
        if (askRate == 1) {
            if (launchCount >= 3) {
                showRateDialog();
            }
        }
    }

    /**
     * Reports whether some app accepted the intent, letting onRateClick try a second address
     * instead of letting the exception end the activity.
     */
    private boolean tryStartActivity(Intent intent) {
        try {
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            // Activity was not found
            return false;
        }
    }

    /**
     * Counts whole years from first to second by comparing calendar fields. The count starts at
     * the year difference minus one and adds one if second's month, day, hour, minute and second
     * are at or past first's.
     */
    public int yearsBetween(Date first, Date second) {
        Calendar firstCal = GregorianCalendar.getInstance();
        Calendar secondCal = GregorianCalendar.getInstance();
        firstCal.setTime(first);
        secondCal.setTime(second);
        // Assumes the anniversary in second's year has not yet arrived; the condition below
        // corrects this when it has.
        int diff = secondCal.get(Calendar.YEAR) - firstCal.get(Calendar.YEAR) - 1;
        // Compares field by field from month down to second. Equal seconds count as reached, so
        // the exact anniversary already gives the full year, e.g. a year difference of 24 gives 23
        // one hour before the anniversary time and 24 at it.
        if (secondCal.get(Calendar.MONTH) > firstCal.get(Calendar.MONTH) ||
                secondCal.get(Calendar.MONTH) == firstCal.get(Calendar.MONTH) && secondCal.get(Calendar.DAY_OF_MONTH) > firstCal.get(Calendar.DAY_OF_MONTH) ||
                secondCal.get(Calendar.MONTH) == firstCal.get(Calendar.MONTH) && secondCal.get(Calendar.DAY_OF_MONTH) == firstCal.get(Calendar.DAY_OF_MONTH) && secondCal.get(Calendar.HOUR_OF_DAY) > firstCal.get(Calendar.HOUR_OF_DAY) ||
                secondCal.get(Calendar.MONTH) == firstCal.get(Calendar.MONTH) && secondCal.get(Calendar.DAY_OF_MONTH) == firstCal.get(Calendar.DAY_OF_MONTH) && secondCal.get(Calendar.HOUR_OF_DAY) == firstCal.get(Calendar.HOUR_OF_DAY) && secondCal.get(Calendar.MINUTE) > firstCal.get(Calendar.MINUTE) ||
                secondCal.get(Calendar.MONTH) == firstCal.get(Calendar.MONTH) && secondCal.get(Calendar.DAY_OF_MONTH) == firstCal.get(Calendar.DAY_OF_MONTH) && secondCal.get(Calendar.HOUR_OF_DAY) == firstCal.get(Calendar.HOUR_OF_DAY) && secondCal.get(Calendar.MINUTE) == firstCal.get(Calendar.MINUTE) && secondCal.get(Calendar.SECOND) >= firstCal.get(Calendar.SECOND)) {
            ++diff;
        }
        return diff;
    }

    /**
     * Groups digits in threes with spaces and zero-pads the inner groups. For example, 1234567
     * gives "1 234 567" and 1005 gives "1 005". Values below 1000 are printed as they are.
     * Negative values are not grouped.
     */
    String formatNumber(long value) {
        // Splits the value into groups by repeated division and subtraction, e.g. 1,000,005 gives
        // billions 0, millions 1, thousands 0 and units 5.
        long billions = value / 1000000000;
        long rest = value - billions * 1000000000;
        long millions = rest / 1000000;
        rest = rest - millions * 1000000;
        long thousands = rest / 1000;
        rest = rest - thousands * 1000;
        long units = rest;
        String unitsStr = "" + units;
        // Padding is prepended to a string whose leading digits are the group being padded, e.g.
        // units 5 becomes "005", then "0 005", then "000 005" for thousands 0, and finally "1 000
        // 005".
        if (value >= 1000) {
            if (units < 10) {
                unitsStr = "00" + unitsStr;
            } else if (units < 100) {
                unitsStr = "0" + unitsStr;
            }
            unitsStr = thousands + " " + unitsStr;
            if (value >= 1000000) {
                if (thousands < 10) {
                    unitsStr = "00" + unitsStr;
                } else if (thousands < 100) {
                    unitsStr = "0" + unitsStr;
                }
                unitsStr = millions + " " + unitsStr;
                // The billions group is never padded or split further, so very large values show
                // it in full.
                if (value >= 1000000000) {
                    if (millions < 10) {
                        unitsStr = "00" + unitsStr;
                    } else if (millions < 100) {
                        unitsStr = "0" + unitsStr;
                    }
                    unitsStr = billions + " " + unitsStr;
                }
            }
        }
        return unitsStr;
    }

    /**
     * Starts the three background threads that drive the handler: one for the seconds counter, one
     * for the heart and one for the lungs. Each thread sleeps between posts and exits once stopped
     * is nonzero.
     */
    void startTimers() {
        if (secondsThread != null) {
            secondsThread.interrupt();
        }

        // Posts code 0 about once a second; the handler recomputes every time value from the
        // clock, so drift in the sleep does not build up in the counters.
        secondsThread = new Thread(new Runnable() {
            public void run() {
                while (stopped == 0) {
                    updateHandler.sendEmptyMessage(0);
                    try {
                        TimeUnit.MILLISECONDS.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Daemon threads do not keep the process alive on their own once the activity stops them
        // or the app exits.
        secondsThread.setDaemon(true); // нить является демоном
        secondsThread.start();

        // bpm is read anew on each pass, so a change from onBPMClick sets the interval for the
        // next sleep.
        bpmThread = new Thread(new Runnable() {
            public void run() {
                while (stopped == 0) {
                    try {
                        // A zero rate would divide by zero below, so the thread falls back to a
                        // one-second sleep and hides the images instead.
                        if (bpm == 0) {
                            bpmIntervalMs = 1000;//секунда
                            updateHandler.sendEmptyMessage(1);
                        } else {
                            final int halfMinuteInMs = 1000 * 30;//полминуты за цикл
                            // Half a minute per toggle makes one show-and-hide per beat, e.g. 72
                            // bpm gives 30000 / 72 = 416 ms per toggle, about 72 blinks a minute;
                            // 120 bpm gives 250 ms.
                            bpmIntervalMs = halfMinuteInMs / bpm;
                            updateHandler.sendEmptyMessage(2);
                        }
                        TimeUnit.MILLISECONDS.sleep(bpmIntervalMs);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        bpmThread.setDaemon(true); // нить является демоном
        bpmThread.start();

        // Same pattern as the heart thread, but respRate sets the sleep and code 3 is posted.
        respThread = new Thread(new Runnable() {
            public void run() {
                while (stopped == 0) {
                    try {
                        if (respRate == 0) {
                            respIntervalMs = 1000;//секунда
                            updateHandler.sendEmptyMessage(1);
                        } else {
                            final int halfMinuteInMs = 1000 * 30;//полминуты за цикл
                            //10 -- 3000
                            //14 -- ~2142
                            //15 -- 2000
                            //16 -- 1875
                            //18 -- 1666
                            //20 -- 1500
                            //22 -- 1363
                            //24 -- 1250
                            respIntervalMs = halfMinuteInMs / respRate;
                            updateHandler.sendEmptyMessage(3);
                        }
                        TimeUnit.MILLISECONDS.sleep(respIntervalMs);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        respThread.setDaemon(true); // нить является демоном
        respThread.start();
    }

    /**
     * Applies the color mode's background, colors the value views with the first argument and the
     * labels with the second, and rewrites every label in the current language. It is the only
     * place label text is set, so it runs at startup and after each language or color change.
     */
    void applyColorScheme(int backgroundColor, int fontColor) {
        // Each mode from 0 to 5 selects a background color resource; any other value leaves the
        // current background as it is.
        switch (colorMode) {
            case 0:
                mainLayout.setBackgroundResource(R.color.back);
                break;
            case 1:
                mainLayout.setBackgroundResource(R.color.white);
                break;
            case 2:
                mainLayout.setBackgroundResource(R.color.ltyellow);
                break;
            case 3:
                mainLayout.setBackgroundResource(R.color.ltgreen);
                break;
            case 4:
                mainLayout.setBackgroundResource(R.color.ltblue);
                break;
            case 5:
                mainLayout.setBackgroundResource(R.color.ltpink);
                break;
        }

        // The first argument colors every number the app writes, including the birth date fields
        // and rates.
        secondsView.setTextColor(backgroundColor);
        monthView.setTextColor(backgroundColor);
        dayView.setTextColor(backgroundColor);
        yearView.setTextColor(backgroundColor);
        hourView.setTextColor(backgroundColor);
        minuteView.setTextColor(backgroundColor);
        value1View.setTextColor(backgroundColor);
        value2View.setTextColor(backgroundColor);
        value3View.setTextColor(backgroundColor);
        value4View.setTextColor(backgroundColor);
        bpmView.setTextColor(backgroundColor);
        heartBeatsView.setTextColor(backgroundColor);
        airView.setTextColor(backgroundColor);
        respView.setTextColor(backgroundColor);
        breathsView.setTextColor(backgroundColor);
        bloodView.setTextColor(backgroundColor);
        daysView.setTextColor(backgroundColor);
        hoursView.setTextColor(backgroundColor);
        minsView.setTextColor(backgroundColor);
        hairView.setTextColor(backgroundColor);
        fingerView.setTextColor(backgroundColor);
        lifeView.setTextColor(backgroundColor);
        birthView.setTextColor(backgroundColor);

        // The second argument colors every fixed caption, including the birthday countdown labels.
        monthLabel.setTextColor(fontColor);
        dayLabel.setTextColor(fontColor);
        yearLabel.setTextColor(fontColor);
        hourLabel.setTextColor(fontColor);
        minuteLabel.setTextColor(fontColor);
        bornLabel.setTextColor(fontColor);
        knowLabel.setTextColor(fontColor);
        timeLabel.setTextColor(fontColor);
        timeOrLabel.setTextColor(fontColor);
        bpmLabel.setTextColor(fontColor);
        bpmUnitLabel.setTextColor(fontColor);
        heartBeatsLabel.setTextColor(fontColor);
        airLabel.setTextColor(fontColor);
        respLabel.setTextColor(fontColor);
        respUnitLabel.setTextColor(fontColor);
        breathsLabel.setTextColor(fontColor);
        bloodLabel.setTextColor(fontColor);
        daysLabel.setTextColor(fontColor);
        hoursLabel.setTextColor(fontColor);
        minsLabel.setTextColor(fontColor);
        hairLabel.setTextColor(fontColor);
        fingerLabel.setTextColor(fontColor);
        lifeUnitLabel.setTextColor(fontColor);
        lifeLabel.setTextColor(fontColor);
        birthdayLabel.setTextColor(fontColor);
        birthdayUnitLabel.setTextColor(fontColor);

        // Any language value other than 1 gets the English texts; the language button shows the
        // code of the language now in use.
        if (language == 1) {
            monthLabel.setText("месяц");
            dayLabel.setText("день");
            yearLabel.setText("год");
            hourLabel.setText("часы");
            minuteLabel.setText("минуты");
            bornLabel.setText("Я родился:");
            knowLabel.setText("Я знаю мои средние значения частоты:");
            timeLabel.setText("секунд:");
            timeOrLabel.setText("или:");
            langButton.setText("RU");
            bpmLabel.setText("сердцебиения:");
            bpmUnitLabel.setText("ударов в мин");
            heartBeatsLabel.setText("ударов сердца:");
            airLabel.setText("литров воздуха:");
            respLabel.setText("дыхания:");
            respUnitLabel.setText("вдохов в мин");
            breathsLabel.setText("вдохов:");
            bloodLabel.setText("литров крови:");
            daysLabel.setText("дней: ");
            hoursLabel.setText("часов: ");
            minsLabel.setText("минут: ");
            hairLabel.setText("рост волос, мм:");
            fingerLabel.setText("рост ногтей на руках (ногах), мм:");
            lifeUnitLabel.setText("лет: дней: часов: минут: секунд:");
            lifeLabel.setText("Моя жизнь (лет: дней: часов: минут: секунд)");
            birthdayLabel.setText("до след. ДР:");
            birthdayUnitLabel.setText("д: ч: м: с");
        } else { //т. е. language=0 - английский
            monthLabel.setText("month");
            dayLabel.setText("day");
            yearLabel.setText("year");
            hourLabel.setText("hours");
            minuteLabel.setText("minutes");
            bornLabel.setText("I was born on:");
            knowLabel.setText("I know my average values:");
            timeLabel.setText("seconds:");
            timeOrLabel.setText("or:");
            langButton.setText("EN");
            bpmLabel.setText("heart rate:");
            bpmUnitLabel.setText("beats per min");
            heartBeatsLabel.setText("heart beats:");
            airLabel.setText("liters of air:");
            respLabel.setText("respiratory rate:");
            respUnitLabel.setText("breaths per min");
            breathsLabel.setText("breaths:");
            bloodLabel.setText("liters of blood:");
            daysLabel.setText("days: ");
            hoursLabel.setText("hours: ");
            minsLabel.setText("minutes: ");
            hairLabel.setText("hair growth, mm:");
            fingerLabel.setText("fingernail (toenail) growth, mm:");
            lifeUnitLabel.setText("years: days: hours: minutes: seconds:");
            lifeLabel.setText("My life (years: days: hours: minutes: seconds)");
            birthdayLabel.setText("until birthday:");
            birthdayUnitLabel.setText("d: h: m: s");
        }
    }

    /**
     * Builds and shows the rating prompt; each choice changes askRate or launchCount, which
     * onPause saves. Yes and no end prompting, while later and cancel reset the launch count so
     * the prompt returns after three more launches.
     */
    public void showRateDialog() {

        AlertDialog.Builder dialog_rate = new AlertDialog.Builder(this);

        dialog_rate.setIcon(R.drawable.rate)
                .setTitle(getResources().getString(R.string.rate_title))
                .setMessage(getResources().getString(R.string.rate_text))
                .setPositiveButton(getResources().getString(R.string.rate_yes),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which) {
                                // onRateClick never reads its view argument, so null is accepted
                                // here.
                                onRateClick(null);
                                askRate = 0;
                                g.a().a("rate yes", 1);
                            }
                        })
                .setNeutralButton(getResources().getString(R.string.rate_later),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Resetting the count delays the next prompt by three launches
                                // without turning prompting off.
                                launchCount = 0;
                                g.a().a("rate later", 1);
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.rate_no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Declining turns prompting off just as accepting does.
                                askRate = 0;
                                g.a().a("rate no", 1);
                            }
                        })
                .setCancelable(true)
                .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            // Dismissing the dialog without a button counts the same as choosing
                            // later.
                            public void onCancel(DialogInterface dialog) {
                                launchCount = 0;
                                g.a().a("rate cancel", 1);
                            }
                        }
                );

        AlertDialog alertDialog = dialog_rate.show();

        // Dialog buttons exist only after show() has created the dialog, so the color is set
        // afterwards.
        Button theButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        theButton.setTextColor(Color.RED);

    }


    @Override
    protected void onDestroy() {
        // Setting the flag makes each timer thread leave its loop after its current sleep.
        stopped = 1;
        adView.destroy();
        super.onDestroy();
    }

    /**
     * Flips between the two languages and reapplies the scheme with the pair of colors the current
     * mode uses, since applyColorScheme redraws both colors and texts together.
     */
    public void onLangclick(View view) {
        language = (language == 0) ? 1 : 0;
        int backgroundColor;
        int fontColor;
        if (colorMode == 0) {
            backgroundColor = primaryTextColor;
            fontColor = secondaryTextColor;
        } else {
            backgroundColor = nightBackgroundColor;
            fontColor = nightTextColor;
        }
        applyColorScheme(backgroundColor, fontColor);
    }

    public void onColorclick(View view) {
        // Cycles the color mode 0, 1, … 5, 0; modes 1 to 5 share one pair of text colors and
        // differ only in background.
        colorMode = (colorMode < 5) ? colorMode + 1 : 0;
        int backgroundColor, fontColor;
        if (colorMode == 0) {
            backgroundColor = primaryTextColor;
            fontColor = secondaryTextColor;
        } else {
            backgroundColor = nightBackgroundColor;
            fontColor = nightTextColor;
        }
        applyColorScheme(backgroundColor, fontColor);
    }

    /**
     * Moves the birth moment one unit up or down according to the button, using Calendar
     * arithmetic so carries into larger fields are handled.
     */
    public void onPlusMinusClick(View view) {
        // Rebuilding from the stored fields first makes the step apply to exactly the values on
        // screen.
        birthCalendar.set(birthYear, birthMonth, birthDay, birthHour, birthMinute, 0);
        switch (view.getId()) {
            case R.id.btnYearMinus:
                // add carries into larger fields, e.g. one minute before 10:00 becomes 09:59, and
                // one month after 31 January becomes the last day of February.
                birthCalendar.add(Calendar.YEAR, -1);
                break;
            case R.id.btnYearPlus:
                birthCalendar.add(Calendar.YEAR, 1);
                break;
            case R.id.btnMonthMinus:
                birthCalendar.add(Calendar.MONTH, -1);
                break;
            case R.id.btnMonthPlus:
                birthCalendar.add(Calendar.MONTH, 1);
                break;
            case R.id.btnDayMinus:
                birthCalendar.add(Calendar.DAY_OF_MONTH, -1);
                break;
            case R.id.btnDayPlus:
                birthCalendar.add(Calendar.DAY_OF_MONTH, 1);
                break;
            case R.id.btnHourMinus:
                birthCalendar.add(Calendar.HOUR_OF_DAY, -1);
                break;
            case R.id.btnHourPlus:
                birthCalendar.add(Calendar.HOUR_OF_DAY, 1);
                break;
            case R.id.btnMinMinus:
                birthCalendar.add(Calendar.MINUTE, -1);
                break;
            case R.id.btnMinPlus:
                birthCalendar.add(Calendar.MINUTE, 1);
                break;
        }
        // The fields are read back after the change, so they stay normalized and match
        // birthCalendar, which the handler reads each tick.
        birthYear = birthCalendar.get(Calendar.YEAR);
        birthMonth = birthCalendar.get(Calendar.MONTH);
        birthDay = birthCalendar.get(Calendar.DAY_OF_MONTH);
        birthHour = birthCalendar.get(Calendar.HOUR_OF_DAY);
        birthMinute = birthCalendar.get(Calendar.MINUTE);
        monthView.setText("" + (birthMonth + 1));
        dayView.setText("" + birthDay);
        yearView.setText("" + birthYear);
        hourView.setText("" + birthHour);
        minuteView.setText(((birthMinute < 10) ? "0" : "") + birthMinute);
    }

    /**
     * Lowers or raises the breathing rate by one within 10 to 30; at a limit the value stays put,
     * e.g. plus at 30 leaves 30.
     */
    public void onRespClick(View view) {
        switch (view.getId()) {
            case R.id.btnRespMinus:
                respRate = (respRate > 10) ? respRate - 1 : respRate;
                break;
            case R.id.btnRespPlus:
                respRate = (respRate < 30) ? respRate + 1 : respRate;
                break;
        }
        respView.setText("" + respRate);
    }

    /**
     * Lowers or raises the heart rate by one within 40 to 120, so the blink interval ranges from
     * 750 ms to 250 ms.
     */
    public void onBPMClick(View view) {
        switch (view.getId()) {
            case R.id.btnBPMMinus:
                bpm = (bpm > 40) ? bpm - 1 : bpm;
                break;
            case R.id.btnBPMPlus:
                bpm = (bpm < 120) ? bpm + 1 : bpm;
                break;
        }
        bpmView.setText("" + bpm);
    }

    /**
     * Tries the store app's own link scheme first, then a web link to the same page, and shows a
     * toast only if neither can be opened.
     */
    public void onRateClick(View view) {
        Intent rateIntent = new Intent(Intent.ACTION_VIEW);
        rateIntent.setData(Uri.parse("market://details?id=com.example.lifecalculator"));
        if (!tryStartActivity(rateIntent)) {
            rateIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.lifecalculator"));
            if (!tryStartActivity(rateIntent)) {
                Toast.makeText(this, "Could not open Google play", Toast.LENGTH_SHORT).show();
            }
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        isFinishing();
    }

    /**
     * The birth moment as separate calendar fields, with the month zero-based as in
     * Calendar.MONTH; these are what onPause stores and what onPlusMinusClick steps.
     */
    int birthYear;
    int birthMonth;
    int birthDay;
    int birthHour;
    int birthMinute;
    /**
     * The year when onCreate ran; both birthday computations rebuild the anniversary in this year
     * before stepping it back or forward.
     */
    int startYear;

    /**
     * Saves settings on every pause so they survive if the process is killed afterwards. onCreate
     * reads YEAR, MONTH, DAY, HOUR, MIN, BPM, RR, ASK and START back under these same names, so
     * renaming a key here loses the stored value.
     */
    @Override
    public void onPause() {
        adView.pause();
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("YEAR", birthYear);
        ed.putInt("MONTH", birthMonth);
        ed.putInt("DAY", birthDay);
        ed.putInt("HOUR", birthHour);
        ed.putInt("MIN", birthMinute);
        ed.putInt("COLORMODE", colorMode);
        ed.putInt("LANG", language);
        ed.putInt("BPM", bpm);
        ed.putInt("RR", respRate);
        ed.putInt("LAUNCHED", 1);
        ed.putInt("ASK", askRate);
        ed.putInt("START", launchCount);
        // commit writes synchronously before the pause continues, so the values are on disk by the
        // time the activity may be killed.
        ed.commit();
        super.onPause();
    }


    /**
     * Resumes the ad view that onPause paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        adView.resume();
    }


}
