/*
 * Base class for the screens' countdowns: a CountDownTimer whose total length and tick interval,
 * both in milliseconds, are chosen by its subclasses.
 */
package com.nordetor.jqyytbx.columns.abdc;

import android.os.CountDownTimer;

/**
 * A countdown shown on a screen while something runs for a fixed time.
 */
public abstract class FadeTimer extends CountDownTimer {
    public FadeTimer(long millis, long tickMillis) {
        super(millis, tickMillis);
    }
}
