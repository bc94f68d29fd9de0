/*
 * An abstract square ImageView that turns touches into deck control for a DJ player. Dragging on
 * the outer ring scratches. A press inside the inner circle enters Edit; from Edit, moving up
 * switches to Pitch and moving sideways switches to Bend. Player indices 0 and 1 talk to the
 * MixSession player and media loader, and higher indices go to MediaQueue.currentMedia. Position
 * and pitch callbacks update absoluteDiscRotation and pitchValueStr for drawing. Mode-change
 * callbacks drop registrations first and add them back afterwards. The geometry fields are read
 * here but keep their defaults unless a subclass assigns them.
 */
package com.evlevan.common.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixMediaLoader;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.media.CurrentMedia;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.media.MediaQueue;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One object is the touch handler, the gesture detector's listener, the preference listener, the
 * mode listener and the media listener. Every path ends up routing to the deck chosen by
 * PlayerIdx.
 */
public abstract class AbstractJogWheel extends ImageView implements SharedPreferences.OnSharedPreferenceChangeListener, GestureDetector
        .OnDoubleTapListener, GestureDetector.OnGestureListener, MixMediaLoader.Listener, MixSession.ModeListener, CurrentMedia.Listener {

    /**
     * Registers the pitch callback that keeps pitchValueStr current.
     */
    protected boolean displayTempo = false;
    /**
     * Enables the Edit and Pitch states, the double-tap pitch reset, and setting PITCH_RANGE to 1
     * after a mode change.
     */
    protected boolean managePitch = false;
    /**
     * Enables the bend preference listener and bend callback registration; together with
     * managePitch it also enables the inner Edit circle.
     */
    protected boolean manageBend = false;
    protected boolean notifyTouchOnEmptyDeck = false;
    /**
     * When true, every touch is consumed and ignored.
     */
    public boolean disableTouch = false;
    /**
     * -1 means no deck is assigned, and most deck calls return early. 0 and 1 are native player
     * decks; anything higher uses the media queue.
     */
    protected int PlayerIdx = -1;

    Rect vinylZone = new Rect();

    /**
     * Returns the wheel's square in window coordinates. The same Rect is reused, so a later call
     * overwrites what an earlier caller holds. Example: window location (100,200), offsets 10 and
     * 20, size 300 give (110,220,410,520).
     */
    public Rect calculateVinylZoneForTuto() {
        int[] point = new int[2];
        this.getLocationInWindow(point);
        vinylZone.set(point[0] + xOffset, point[1] + yOffset, size + point[0] + xOffset, size + point[1] + yOffset);
        return vinylZone;
    }

    /* jog wheel */
    protected int size;
    protected String pitchValueStr = "0.0%";
    /**
     * Milliseconds of audio per degree of rotation. Both values are static, so they are shared by
     * every wheel. At 8 ms per degree, a full turn is 2880 ms.
     */
    private static double JOG_WHEEL_MS_PER_DEGREE = 8;
    private static double JOG_WHEEL_MS_PER_FULL_REVOLUTION = JOG_WHEEL_MS_PER_DEGREE * 360;
    protected final PointF wheelCenter = new PointF();
    /**
     * Disc angle in degrees that the subclass draws.
     */
    protected float absoluteDiscRotation = 0;
    /**
     * While true, position callbacks leave the disc alone and the scratch branch turns it directly
     * instead.
     */
    private boolean mutePositionListener = false;
    protected int xOffset = 0;
    protected int yOffset = 0;
    private PointF touchPosition = new PointF();
    protected PointF pitchCirclePosition = new PointF();
    protected float insideCircleBorderLeft = 0;
    protected float insideCircleBorderRight = 0;
    protected float insideCircleBorderUp = 0;
    /**
     * Inner Edit circle radius. radiusCircle is the outer touch limit for scratching and bending.
     */
    protected float radiusCircleWithin = 1;
    protected float radiusCircle = 1;
    /**
     * Pitch progress added per degree before acceleration. At a coefficient of 1, 10 degrees add
     * 0.00004.
     */
    private static final double ANGLE_TO_PITCH_RATIO = 0.000004;

    private double lastRotation;
    /**
     * Pitch as progress in the range 0 to 1, with 0.5 as neutral; it is the value sent as
     * PITCH_VALUE.
     */
    private double lastProgress = 0.5;
    /**
     * Bend limit as a fraction taken from the pitch_bend percent preference, so 4 gives 0.04.
     */
    private double bendMaxValue = 0;

    /* acceleration process */
    private Timer accelerationTimer;
    /**
     * Degrees turned in Pitch since the last timer tick. The UI thread and the timer thread share
     * it under the instance lock.
     */
    private float accelerationAccu = 0;
    /**
     * Written by the timer thread and read on the UI thread without the lock, hence volatile.
     */
    private volatile float accelerationCoeff = 1;

    protected JOG_MODE currentJogMode = JOG_MODE.None;
    /**
     * Changes the speed for every wheel and keeps the full-revolution value in step.
     */
    public static void setRotationSpeed(double rotationSpeed) {
        JOG_WHEEL_MS_PER_DEGREE = rotationSpeed;
        JOG_WHEEL_MS_PER_FULL_REVOLUTION = JOG_WHEEL_MS_PER_DEGREE * 360;
    }
    public enum JOG_MODE{None, Scratch, Edit, Pitch, Bend}

    private GestureDetectorCompat mDetector;

    /**
     * A set, so adding the same listener twice still yields one callback per event.
     */
    protected Set<JogScratchListener> jogScratchListeners = new HashSet<>();

    public void addJogScratchListener(JogScratchListener jogScratchListener) {
        jogScratchListeners.add(jogScratchListener);
    }

    /**
     * Drops the scratch listeners and unregisters from preferences and mode changes. A reattached
     * wheel needs its listeners added again.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        /* gesture listener */
        jogScratchListeners.clear();

        /* bend listener */
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
        MixSession.unRegisterModeListener(this);

    }

    /**
     * The preference listener and bend range are set up only when manageBend is true. The mode
     * listener is always registered.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (manageBend) {
            /* bend listener */
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            sharedPrefs.registerOnSharedPreferenceChangeListener(this);
            /* bend */
            // get the bend range set in options (in percent)
            int pitchBendSetting = sharedPrefs.getInt("pitch_bend", 4);
            // The setting is in percent with a default of 4, so bendMaxValue becomes 0.04.
            bendMaxValue = pitchBendSetting / 100D;
        }
        MixSession.registerModeListener(this);
    }

    public AbstractJogWheel(Context context) {
        this(context, null);

    }

    /**
     * In the layout editor the gesture detector is not created, so mDetector stays null there.
     */
    public AbstractJogWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOnTouchListener(touchListenner);
        if (!isInEditMode()) {
            this.mDetector = new GestureDetectorCompat(context, this);
            this.mDetector.setOnDoubleTapListener(this);
            this.mDetector.setIsLongpressEnabled(false);
        }
    }

    public int getPlayerIdx() {
        return PlayerIdx;
    }
    public void setPlayerIdx(int playerIdx) {
        this.PlayerIdx = playerIdx;
    }

    /**
     * Forces a square of the smaller available side, whatever the measure mode is.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int sz = Math.min(widthSize, heightSize);
        setMeasuredDimension(sz, sz);
    }

    /**
     * Called before a mode switch. Native decks drop their player and loader listeners; queue
     * decks drop the currentMedia listener.
     */
    @Override
    public void modeWillChange() {
        if (this.PlayerIdx < 0)
            return;
        if (MixSession.getInstance() != null) {
            if (this.PlayerIdx <= 1) {
                unRegisterNativeListeners();
            } else {
                MediaQueue.currentMedia.unRegisterListener(this);
            }
        }
    }

    /**
     * Registers again after the switch. In MANUAL mode an index above 1 is only logged and still
     * registered on the media queue.
     */
    @Override
    public void modeHasChanged() {
        if (MixSession.getCurrentMode() == MixSession.Mode.MANUAL && this.PlayerIdx > 1)
            Log.e("AbstractJogWheel", "PlayerIdx == 2 in Manual Mode !! Should never be!");
        if (this.PlayerIdx < 0)
            return;
        if (MixSession.getInstance() != null) {
            if (this.PlayerIdx <= 1) {
                registerNativeListeners();
                if (this.managePitch) {
                    MixSession.getInstance().player().setPlayerParameter(PlayerIdx, IMixPlayer.Parameters.PITCH_RANGE, 1D);
                }
            } else {
                MediaQueue.currentMedia.registerListener(this);
            }
        }
    }

    protected void unRegisterNativeListeners() {
        if (MixSession.getInstance() != null) {
            MixSession.getInstance().player().unRegisterListener(PlayerIdx, this);
            MixSession.getInstance().mediaLoader().unRegisterListener(this);
        }
    }

    /**
     * Each string matches the name of a public callback in this class. Position is always
     * registered; pitch is registered only with displayTempo, and bend only with manageBend.
     */
    protected void registerNativeListeners() {
        MixSession.getInstance().player().registerListener(PlayerIdx, IMixPlayer.ListenableParam.POSITION, "positionListener", this);
        MixSession.getInstance().mediaLoader().registerListener(this);
        if (displayTempo) {
            MixSession.getInstance().player().registerListener(PlayerIdx, IMixPlayer.ListenableParam.PITCH, "pitchListener", this);
        }
        if (this.manageBend) {
            MixSession.getDjMixInstance().player().registerListener(PlayerIdx, IMixPlayer.ListenableParam.PITCHBEND, "pitchBendListener", this);
        }
    }

    private void callJogScratchListeners(boolean hasStartedScratch) {
        for (JogScratchListener listener : jogScratchListeners) {
            listener.onJogScratchEvent(hasStartedScratch, this.PlayerIdx);
        }
    }

    /**
     * Keeps only the position within one revolution and converts it to degrees. Example: 10000 ms
     * % 2880 gives 1360, times 360 / 2880 gives 170 degrees.
     */
    public void positionListener(double positionMs) {
        if (!mutePositionListener) {
            absoluteDiscRotation =(float) (positionMs % JOG_WHEEL_MS_PER_FULL_REVOLUTION * 360 / JOG_WHEEL_MS_PER_FULL_REVOLUTION);
            invalidate();
        }
    }

    public void pitchBendListener(float pitchBendValue) {

    }

    /**
     * Maps the player pitch to progress with (2 - p) / 2, so 1.0 gives 0.5 and 1.2 gives 0.4. The
     * text shows (p - 1) × 100, so 1.2 gives "20.0 %". The cast requires the view's context to be
     * an Activity.
     */
    public void pitchListener(final double pitchValue) {
        final float relativePitchRatio = (float) ((2 - pitchValue) / 2);
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            public void run() {
                lastProgress = relativePitchRatio;
                double pitchPercent = (pitchValue - 1) * 100;
                DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getInstance();
                // English symbols force a dot as the decimal separator in any locale.
                decimalFormat.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.ENGLISH));
                decimalFormat.applyPattern("#0.0");

                pitchValueStr = decimalFormat.format(pitchPercent) + " %";
                invalidate();
            }
        });
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only pitch_bend matters; any other key is ignored.
        if (key.equals("pitch_bend")) {
            int pitchBendSetting = sharedPreferences.getInt(key, 4);
            bendMaxValue = pitchBendSetting / 100D;
        }
    }

    public interface JogScratchListener {
        void onJogScratchEvent(boolean hasStartedScratch, int PlayerIdx);

        void onJogScratchEmptyDeck(int PlayerIdx);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return false;
    }

    /**
     * Reads the touchPosition that onTouch stored before passing the event to the detector. A
     * double tap inside the inner circle resets pitch to neutral 0.5. Returning true makes onTouch
     * skip all mode handling for that event.
     */
    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {

        if (this.managePitch) {
            float x = touchPosition.x - wheelCenter.x - xOffset;
            float y = touchPosition.y - wheelCenter.y - yOffset;
            if ((x * x) + (y * y) <= radiusCircleWithin * radiusCircleWithin) {
                MixSession.getInstance().player().setPlayerParameter(PlayerIdx, IMixPlayer.Parameters.PITCH_VALUE, 0.5d);
                return true;
            }
        }
        return false;
    }

    private View.OnTouchListener touchListenner = new View.OnTouchListener() {
        // Set on entering Pitch so that editPitchImageChange runs a second time on release.
        private boolean needToRecreateImage = false;

        // Returns degrees counter-clockwise from the right of the centre, with screen y flipped,
        // in the range 0 to 360. Examples: straight above gives 90; a = -1, b = -1 gives 45 + 180
        // = 225; a = -1, b = 1 gives -45 + 360 = 315; the exact centre gives 0.
        private double getCurrentAngle(float x, float y) {
            double a = wheelCenter.y + yOffset - y;
            double b = x - (wheelCenter.x + xOffset);
            double angle = 0;
            if (b == 0) {
                if (a < 0)
                    angle = 270;
                else if (a > 0)
                    angle = 90;
            } else {
                angle = Math.atan(a / b);
                angle = Math.toDegrees(angle);
            }
            if (b < 0) {
                angle += 180;
            } else if (a < 0 && b > 0) {
                angle += 360;
            }
            return angle;
        }

        @Override
        public boolean onTouch(View myView, MotionEvent event) {
            if (disableTouch)
                return true;
            int action = event.getAction();
            // Stored before the detector runs so the double-tap callback sees this event's
            // position.
            touchPosition.x = event.getX();
            touchPosition.y = event.getY();
            // On an empty deck, only a press inside the outer circle notifies listeners, and no
            // mode is entered.
            if (notifyTouchOnEmptyDeck && isDeckEmpty()) {
                float xSide = touchPosition.x - wheelCenter.x - xOffset;
                float ySide = touchPosition.y - wheelCenter.y - yOffset;
                if (event.getAction() == MotionEvent.ACTION_DOWN && (xSide * xSide) + (ySide * ySide) <= radiusCircle * radiusCircle) {
                    for (JogScratchListener listener : jogScratchListeners) {
                        listener.onJogScratchEmptyDeck(PlayerIdx);
                    }
                }
            } else if (!mDetector.onTouchEvent(event)) {
                if (action == MotionEvent.ACTION_MOVE) {
                    switch (currentJogMode) {
                        case Scratch:
                            double newRotation = getCurrentAngle(touchPosition.x, touchPosition.y);
                            // Handles crossing 0/360. From 350 to 5, new becomes 365 and the delta
                            // is +15. From 5 to 350, last becomes 365 and the delta is -15.
                            if (Math.abs(newRotation - lastRotation) > 200) {
                                if (newRotation < lastRotation) {
                                    newRotation += 360;
                                } else {
                                    lastRotation += 360;
                                }
                            }
                            double deltaAngle = newRotation - lastRotation;
                            lastRotation = newRotation;
                            // Brings the stored angle back into range, so 365 becomes 5.
                            while (lastRotation > 360)
                                lastRotation -= 360;
                            if (mutePositionListener) {
                                absoluteDiscRotation -= deltaAngle;
                                invalidate();
                            }
                            // The angle delta is negated, so a clockwise drag (falling angle)
                            // gives a positive offset. At 8 ms per degree, 15 degrees clockwise
                            // sends +120 ms.
                            doScratch(PlayerIdx, IMixPlayer.Parameters.SCRATCH_MOVE, -deltaAngle * JOG_WHEEL_MS_PER_DEGREE, event.getEventTime());
                            break;
                        case Edit:
                            // Moving above the inner circle wins over moving sideways. Otherwise
                            // the wheel stays in Edit.
                            if (touchPosition.y < wheelCenter.y + yOffset - radiusCircleWithin) {
                                onJogModeChanged(JOG_MODE.Pitch, currentJogMode);
                                editPitchImageChange();
                                needToRecreateImage = true;
                                // The timer task first runs 33 ms after Pitch starts, then every
                                // 33 ms.
                                accelerationTimer = new Timer();
                                // A new timer is made each time Pitch is entered. It is cancelled
                                // on ACTION_UP or ACTION_CANCEL in the Pitch branch.
                                accelerationTimer.schedule(new AccelerationPitchTimerTask(), 33, 33);
                                invalidate();
                            } else if (touchPosition.x < insideCircleBorderLeft || touchPosition.x > insideCircleBorderRight) {
                                onJogModeChanged(JOG_MODE.Bend, currentJogMode);
                            }
                            break;
                        case Pitch:
                            newRotation = getCurrentAngle(touchPosition.x, touchPosition.y);
                            // The pitch marker sits midway between the inner circle and the wheel
                            // edge. With size 400 and inner radius 60 it is 200 - 70 = 130 from
                            // wheelCenter.
                            final float radiusMaxCircle = size >> 1;
                            final float radiusMinCircle = radiusCircleWithin;

                            pitchCirclePosition.x = (float) (((radiusMaxCircle - (radiusMaxCircle - radiusMinCircle) / 2) * Math.cos(Math
                                    .toRadians(newRotation))) + wheelCenter.x);
                            pitchCirclePosition.y = (float) (-((radiusMaxCircle - (radiusMaxCircle - radiusMinCircle) / 2) * Math.sin(Math
                                    .toRadians(newRotation))) + wheelCenter.y);

                            boolean isDecreased = false;
                            // Across the 0/360 seam the shorter arc runs the other way.
                            if ((newRotation < lastRotation) != (Math.abs(newRotation - lastRotation) > 180)) {
                                isDecreased = true;
                            }
                            // Uses the shorter arc, so 350 against 10 counts as 20. A single move
                            // above 90 degrees counts as zero.
                            double incDecAngleValue = Math.abs(newRotation - lastRotation);
                            if (incDecAngleValue > 180) {
                                incDecAngleValue = 360 - incDecAngleValue;
                            }
                            if (incDecAngleValue > 90) {
                                incDecAngleValue = 0;
                            }
                            lastRotation = newRotation;
                            // Same lock as the timer task, which reads and clears this sum.
                            synchronized (AbstractJogWheel.this) {
                                accelerationAccu += incDecAngleValue;
                            }
                            // Example: a 10-degree step with coefficient 22 changes progress by 10
                            // × 0.000004 × 22 = 0.00088.
                            double deltaPitch = incDecAngleValue * ANGLE_TO_PITCH_RATIO * accelerationCoeff;
                            if (isDecreased) {
                                lastProgress -= deltaPitch;
                            } else {
                                lastProgress += deltaPitch;
                            }
                            // Keeps progress within the 0 to 1 range that PITCH_VALUE takes.
                            if (lastProgress < 0) {
                                lastProgress = 0;
                            } else if (lastProgress > 1) {
                                lastProgress = 1;
                            }
                            MixSession.getInstance().player().setPlayerParameter(PlayerIdx, IMixPlayer.Parameters.PITCH_VALUE, lastProgress);
                            invalidate();
                            break;
                        case Bend:
                            // Only horizontal distance counts, capped at the outer radius.
                            // Example: inner 60, outer 200, bend limit 0.04, touch 130 px right
                            // gives 0.04 × 70 / 140 = 0.02; the same distance to the left gives
                            // -0.02.
                            double relativePosValue = touchPosition.x - xOffset - wheelCenter.x;
                            double absRelativePosValue = Math.min(Math.abs(relativePosValue), radiusCircle);
                            // Inside the inner radius, bend is held at zero.
                            if (absRelativePosValue <= radiusCircleWithin) {
                                MixSession.getInstance().player().setPlayerParameter(PlayerIdx, IMixPlayer.Parameters.BEND, 0d);
                                break;
                            }

                            double absBendValue = (bendMaxValue * (absRelativePosValue - radiusCircleWithin)) / (radiusCircle -
                                    radiusCircleWithin);
                            MixSession.getInstance().player().setPlayerParameter(PlayerIdx, IMixPlayer.Parameters.BEND, Math.signum
                                    (relativePosValue) * absBendValue);
                            break;
                    }
                }
                // Release, or a cancel such as a parent taking the touch, ends whatever mode was
                // active: it ends the scratch, stops the acceleration timer or resets bend to 0.
                // The wheel then always returns to None.
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    switch (currentJogMode) {
                        case Scratch:
                            doScratch(PlayerIdx, IMixPlayer.Parameters.SCRATCH_END, 0, 0);
                            callJogScratchListeners(false);
                            break;
                        case Pitch:
                            // Pitch is reached only through the Edit branch that creates this
                            // timer.
                            accelerationTimer.cancel();
                            break;
                        case Bend:
                            MixSession.getInstance().player().setPlayerParameter(PlayerIdx, IMixPlayer.Parameters.BEND, 0d);
                            break;
                    }
                    // Position callbacks move the disc again once the gesture ends.
                    mutePositionListener = false;
                    // Any mode, None included, resets to None here.
                    onJogModeChanged(JOG_MODE.None, currentJogMode);
                    if (needToRecreateImage) {
                        editPitchImageChange();
                        needToRecreateImage = false;
                    }
                    invalidate();
                }
                // When pitch and bend are both off, the inner circle is part of the scratch area.
                // A press outside the outer circle enters no mode, so later moves do nothing.
                if (action == MotionEvent.ACTION_DOWN) {
                    float xSide = touchPosition.x - wheelCenter.x - xOffset;
                    float ySide = touchPosition.y - wheelCenter.y - yOffset;
                    if ((managePitch || manageBend) && ((xSide * xSide) + (ySide * ySide) <= radiusCircleWithin * radiusCircleWithin)) {
                        onJogModeChanged(JOG_MODE.Edit, currentJogMode);
                        invalidate();
                    } else if ((xSide * xSide) + (ySide * ySide) <= radiusCircle * radiusCircle) {
                        onJogModeChanged(JOG_MODE.Scratch, currentJogMode);
                        // Stores the start angle so the first move sends only the change since the
                        // press.
                        lastRotation = getCurrentAngle(touchPosition.x, touchPosition.y);
                        doScratch(PlayerIdx, IMixPlayer.Parameters.SCRATCH_START, 0, event.getEventTime());
                        callJogScratchListeners(true);
                    }
                }
            }
            return true;
        }
    };

    /**
     * Called on entering Pitch and again on release after Pitch.
     */
    protected abstract void editPitchImageChange();


    /**
     * Runs on the Timer's own thread. It turns the degrees turned in the last 33 ms into a
     * multiplier. Examples: 5 gives 1 + 5 × 1.2 = 7; 15 gives 22; 30 gives 49; 50 gives 101. It
     * then clears the sum.
     */
    private class AccelerationPitchTimerTask extends TimerTask {

        @Override
        public void run() {
            synchronized (AbstractJogWheel.this) {
                float coeff = 2;
                if (accelerationAccu < 10) {
                    coeff = 1.2f;
                } else if (accelerationAccu < 20) {
                    coeff = 1.4f;
                } else if (accelerationAccu < 40) {
                    coeff = 1.6f;
                }
                accelerationCoeff = 1 + accelerationAccu * coeff;
                accelerationAccu = 0;
            }
        }
    }

    /**
     * currentJogMode is assigned only here, so an override that skips super leaves the mode
     * unchanged.
     */
    protected void onJogModeChanged(AbstractJogWheel.JOG_MODE newMode, AbstractJogWheel.JOG_MODE oldMode) {
        currentJogMode = newMode;
    }

    /**
     * The gesture callbacks other than onDoubleTapEvent return false or do nothing, so the
     * detector reports ordinary touches as unhandled and onTouch's mode handling runs.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onCurrentMediaChanged(MediaInfo media, int deckIndex) {

    }

    @Override
    public void onCurrentMediaIsPreparing(MediaInfo media, int deckIndex) {

    }

    @Override
    public void onCurrentMediaPlayStateChanged(boolean isPlaying) {

    }

    /**
     * Queue decks feed their position into the same disc rotation as native decks.
     */
    @Override
    public void onCurrentMediaPositionChanged(double position) {
        positionListener(position);
    }

    /**
     * Empty means no deck index, no media loaded in the native slot, or no current media in the
     * queue.
     */
    private boolean isDeckEmpty() {
        if (PlayerIdx < 0)
            return true;
        boolean deckEmpty = true;
        if (PlayerIdx <= 1) {
            if (MixSession.getInstance().mediaLoader().getMedia(PlayerIdx) != null) {
                deckEmpty = false;
            }
        } else {
            if (MediaQueue.currentMedia.getCurrentMedia() != null)
                deckEmpty = false;
        }
        return deckEmpty;
    }

    /**
     * Sends the scratch to the native player for indices 0 and 1, or to the media queue for higher
     * indices, always using the field PlayerIdx.
     */
    private void doScratch(int PlayerIdx, IMixPlayer.Parameters action, double deltaMs, double eventTimeMs) {
        if (this.PlayerIdx < 0)
            return;
        if (this.PlayerIdx <= 1) {
            MixSession.getInstance().player().scratchEvent(this.PlayerIdx, action, deltaMs, eventTimeMs);
        } else
            MediaQueue.currentMedia.scratchEvent(action, deltaMs, eventTimeMs);
    }
}
