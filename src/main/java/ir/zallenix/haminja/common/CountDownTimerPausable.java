package ir.zallenix.haminja.common;

import android.os.CountDownTimer;

/**
 * A CountDownTimer that can pause: start() after pause() resumes from the time that was left.
 * After cancel() or the finish, start() runs the whole time again.
 */
public abstract class CountDownTimerPausable {
    private final long millisInFuture;
    private final long countDownInterval;
    private long millisRemaining;
    private CountDownTimer timer;
    private boolean isRunning;
    private boolean isPaused;

    public CountDownTimerPausable(long millisInFuture, long countDownInterval) {
        this.millisInFuture = millisInFuture;
        this.countDownInterval = countDownInterval;
        this.millisRemaining = millisInFuture;
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();

    /**
     * Does nothing while already running.
     */
    public synchronized CountDownTimerPausable start() {
        if (isRunning)
            return this;
        isRunning = true;
        isPaused = false;
        timer = new CountDownTimer(millisRemaining, countDownInterval) {
            @Override
            public void onTick(long millisUntilFinished) {
                millisRemaining = millisUntilFinished;
                CountDownTimerPausable.this.onTick(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                isRunning = false;
                millisRemaining = millisInFuture;
                CountDownTimerPausable.this.onFinish();
            }
        };
        timer.start();
        return this;
    }

    /**
     * Only a running timer pauses; the time left is kept for the next start().
     */
    public synchronized void pause() {
        if (!isRunning)
            return;
        timer.cancel();
        isRunning = false;
        isPaused = true;
    }

    public synchronized void cancel() {
        if (timer != null)
            timer.cancel();
        isRunning = false;
        isPaused = false;
        millisRemaining = millisInFuture;
    }

    public boolean isPaused() {
        return isPaused;
    }
}
