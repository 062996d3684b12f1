/*
 * Runs a three-step scope calibration screen (mount, align, complete) and animates a compass
 * needle from the phone's accelerometer and magnetometer during the align step. onResume takes the
 * device command from the application, opens the scanner if there is none, and otherwise connects;
 * the connection callbacks choose the first step to show. Each showView call sends the matching
 * calibrate step, and the button moves the screen forward one step at a time. viewState is shared
 * by the button, the connection listener and the sensor handler, which ignores readings outside
 * the align step. The label bitmap is built on every resume and recycled on every pause.
 */
package us.galtenor.revicops;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;

public class CalibrateActivity extends BaseActivity implements SensorEventListener
{
    private static final String TAG = CalibrateActivity.class.getSimpleName();

    /**
     * Calibration step on screen; NONE means no step has been shown yet, which the connection
     * listener uses to decide whether MOUNT is still offered.
     */
    private enum ViewState
    {
        CALIBRATE_VIEW_NONE,
        CALIBRATE_VIEW_MOUNT,
        CALIBRATE_VIEW_ALIGN,
        CALIBRATE_VIEW_COMPLETE
    }
    private ViewState viewState;

    private RelativeLayout calibrateLayout;
    private TextView mountText;
    private ImageView mountImage;
    private LinearLayout alignText;
    private ImageView alignImage;
    private ImageView compassNeedle;
    private TextView completeText;
    private TextView errorText;
    private TextView calibrateButton;

    /**
     * Rotation pivoting on the view's centre that keeps its endpoints and last interpolated time,
     * so a new reading can start from the angle the needle is drawn at now rather than jump.
     */
    class CompassRotation extends RotateAnimation
    {
        float fromAngle;
        float toAngle;
        float progress;

        CompassRotation(float fromAngle, float toAngle)
        {
            super(fromAngle, toAngle,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

            this.fromAngle = fromAngle;
            this.toAngle = toAngle;
        }

        /**
         * Linear blend of the endpoints: from 10 to 50 with progress 0.25 gives 20. Before the
         * first frame is applied, progress is 0 and this returns fromAngle; it matches the drawn
         * angle because the needle's animations use a linear interpolator.
         */
        public float getCurrentAngle()
        {
            return fromAngle + (toAngle - fromAngle) * progress;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t)
        {
            super.applyTransformation(interpolatedTime, t);
            // Stored after the parent has applied the frame, so getCurrentAngle follows the last
            // frame drawn; at the end this is 1 and the angle is toAngle.
            progress = interpolatedTime;
        }
    }

    /**
     * Taken from the application in onResume; null means there is no scope to talk to.
     */
    private DeviceCommand command;
    /**
     * Shared by all three calibrate calls: any failure shows a dialog that cannot be dismissed
     * except by its button, which closes the screen.
     */
    private DeviceCommand.Callback failureListener = new DeviceCommand.Callback() {
        @Override
        public void onFailure() {
            new AlertDialog.Builder(CalibrateActivity.this, R.style.AlertDialogTheme)
                    .setMessage("Unable to calibrate scope.")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    })
                    .create().show();
        }
    };

    /**
     * Sets visibility for the step, relabels the button and sends calibrate with the step number
     * (1 mount, 2 align, 3 complete). Every call sends again, even for the step already shown;
     * NONE hides the layout and sends nothing.
     */
    private void showView(ViewState viewState)
    {
        // Without a command no step can start, so the scanner is opened instead.
        if (command == null) {
            startScanActivity();
            return;
        }

        this.viewState = viewState;

        switch (viewState) {

            case CALIBRATE_VIEW_MOUNT:
                mountText.setVisibility(View.VISIBLE);
                mountImage.setVisibility(View.VISIBLE);
                compassNeedle.clearAnimation();
                compassNeedle.setVisibility(View.INVISIBLE);
                alignText.setVisibility(View.INVISIBLE);
                alignImage.setVisibility(View.INVISIBLE);
                completeText.setVisibility(View.INVISIBLE);
                errorText.setVisibility(View.INVISIBLE);
                calibrateButton.setText("OK");
                command.calibrate(1, null, failureListener);
                calibrateLayout.setVisibility(View.VISIBLE);
                break;
            case CALIBRATE_VIEW_ALIGN:
                mountText.setVisibility(View.INVISIBLE);
                mountImage.setVisibility(View.INVISIBLE);
                compassNeedle.setVisibility(View.VISIBLE);
                alignText.setVisibility(View.VISIBLE);
                alignImage.setVisibility(View.VISIBLE);
                completeText.setVisibility(View.INVISIBLE);
                errorText.setVisibility(View.INVISIBLE);
                calibrateButton.setText("Calibrate");
                command.calibrate(2, null, failureListener);
                calibrateLayout.setVisibility(View.VISIBLE);
                break;
            case CALIBRATE_VIEW_COMPLETE:
                mountText.setVisibility(View.INVISIBLE);
                mountImage.setVisibility(View.INVISIBLE);
                // Clearing drops the kept rotation, so the needle is drawn at its unrotated angle,
                // and onSensorChanged starts no new animation outside ALIGN.
                compassNeedle.clearAnimation();
                compassNeedle.setVisibility(View.VISIBLE);
                alignText.setVisibility(View.INVISIBLE);
                alignImage.setVisibility(View.VISIBLE);
                completeText.setVisibility(View.VISIBLE);
                errorText.setVisibility(View.INVISIBLE);
                calibrateButton.setText("OK");
                command.calibrate(3, null, failureListener);
                calibrateLayout.setVisibility(View.VISIBLE);
                break;
            default:
                calibrateLayout.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * Request code 0 is the one onActivityResult checks.
     */
    private void startScanActivity()
    {
        Intent intent = new Intent(this, ScanActivity.class);
        startActivityForResult(intent, 0);
    }

    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor magnetometer;

    /**
     * Smoothed sensor vectors, null until the first reading of each kind; they are seeded from
     * that reading so the filter does not start from zero, and they persist across pauses.
     */
    private float[] gravity;
    private float[] geomagnetic;

    Paint paint;
    /**
     * Pixel rows in the scope_mount bitmap where each label's top edge is placed.
     */
    static int scopeLabelY = 245;
    static int firearmLabelY = 625;

    Bitmap scopeBitmap;
    static String scopeLabel = "Level Scope";
    static String firearmLabel = "Level Firearm";

    /**
     * Centres the text horizontally; drawText takes the baseline, so adding the ascent puts the
     * top of the text at canvasTop. Canvas 1000 wide, text 200 wide and ascent 22.3 give x0 400
     * and y0 245 + 22 = 267.
     */
    void drawLabel(float ascent, int textWidth, int canvasTop, Canvas canvas, String text)
    {
        int x0 = (canvas.getWidth()/2) - (textWidth/2);
        int y0 = canvasTop + (int)ascent;
        canvas.drawText(text, x0, y0, paint);
    }

    /**
     * Pairs with renderScopeOverlay, so scopeBitmap must have been built by an earlier onResume.
     */
    void recycleScopeBitmap()
    {
        // The view lets go of it first: a paused screen may still be drawn.
        mountImage.setImageDrawable(null);
        scopeBitmap.recycle();
    }

    /**
     * Draws both labels centred onto a fresh copy of the mount artwork and puts it in mountImage;
     * paint must already be set up by onCreate.
     */
    void renderScopeOverlay()
    {
        // Work on a mutable copy so the labels can be drawn onto it
        Bitmap originalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.scope_mount);
        scopeBitmap = originalBitmap.copy(originalBitmap.getConfig(), true);
        originalBitmap.recycle();

        Canvas canvas = new Canvas(scopeBitmap);
        // FontMetrics ascent is negative, so its absolute value is the height above the baseline.
        float ascent = Math.abs(paint.getFontMetrics().ascent);
        Rect textBounds = new Rect();
        Rect textBounds2 = new Rect();
        paint.getTextBounds(scopeLabel, 0, scopeLabel.length(), textBounds);
        paint.getTextBounds(firearmLabel, 0, firearmLabel.length(), textBounds2);

        drawLabel(ascent, textBounds.width(), scopeLabelY, canvas, scopeLabel);
        drawLabel(ascent, textBounds2.width(), firearmLabelY, canvas, firearmLabel);
        mountImage.setImageBitmap(scopeBitmap);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        setContentView(R.layout.activity_calibrate);

        super.onCreate(savedInstanceState);

        Fabric.with(this, new CrashlyticsCore(), new Crashlytics());

        // Looked up once here; they are registered in onResume and unregistered in onPause.
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        mountText = findViewById(R.id.mount_text);
        mountImage = findViewById(R.id.mount_image);
        alignText = findViewById(R.id.align_text);
        alignImage = findViewById(R.id.align_image);
        compassNeedle = findViewById(R.id.compass_needle);
        completeText = findViewById(R.id.complete_text);
        errorText = findViewById(R.id.error_text);
        calibrateButton = findViewById(R.id.calibrate_button);
        // Moves from MOUNT to ALIGN and from ALIGN to COMPLETE; from COMPLETE, or from NONE before
        // any step was shown, it closes the screen.
        calibrateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewState newState;
                if (viewState == ViewState.CALIBRATE_VIEW_MOUNT) {
                    newState = ViewState.CALIBRATE_VIEW_ALIGN;
                }
                else if (viewState == ViewState.CALIBRATE_VIEW_ALIGN) {
                    newState = ViewState.CALIBRATE_VIEW_COMPLETE;
                }
                else {
                    finish();
                    return;
                }
                showView(newState);
            }
        });

        viewState = ViewState.CALIBRATE_VIEW_NONE;

        calibrateLayout = findViewById(R.id.calibrate_layout);
        // Runs after the first layout, when measured sizes exist, and removes itself so the needle
        // is placed once. Positions are on a 1080-wide frame scaled by the layout width; crop is
        // the part of the scaled 1920 height that does not fit, half taken from the top. Layout
        // 720 by 1200 gives scale 0.667, width 373, crop 80, left 197 - 186 = 11 and top 726 - 186
        // - 40 = 500.
        calibrateLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                calibrateLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int layoutWidth = calibrateLayout.getMeasuredWidth();
                int layoutHeight = calibrateLayout.getMeasuredHeight();
                Log.e(TAG, "layoutWidth=" + layoutWidth + " layoutHeight=" + layoutHeight);

                float scale = layoutWidth / 1080.0f;
                Log.e(TAG, "scale=" + scale);

                int width = (int) (560.0f * scale);
                Log.e(TAG, "width=" + width + " height=" + width);

                int crop = (int) (1920.0f * scale) - layoutHeight;
                Log.e(TAG, "crop=" + crop);

                int left = (int) (296.0f * scale) - (width/2);
                int top = (int) (1090.0f * scale) - (width/2) - (crop/2);
                Log.e(TAG, "left=" + left + " top=" + top);

                RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(width, width);
                imageParams.leftMargin = left;
                imageParams.topMargin = top;
                compassNeedle.setLayoutParams(imageParams);
            }
        });

        // White, 24 px text, used for the labels rendered on each resume.
        paint = new Paint();
        paint.setColor(ContextCompat.getColor(this, android.R.color.white));
        paint.setTextSize(24);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        sensorManager.unregisterListener(this);

        // Recycled here and rebuilt by renderScopeOverlay on the next resume.
        recycleScopeBitmap();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Rendered before the command check, so the bitmap exists for onPause even when the
        // scanner is opened instead.
        renderScopeOverlay();

        command = AppUtils.getGaltenorApp(this).getCommand();
        if (command == null) {
            startScanActivity();
            return;
        }

        // A connection failure still shows MOUNT, whose calibrate call routes any further failure
        // to the closing dialog.
        command.connect(new DeviceCommand.ConnectionListener() {
            @Override
            public void onConnected(DeviceCommand.DeviceInfo info) {
                // MOUNT is shown only for the first state report while unmounted. Every later
                // change shows ALIGN, and each showView call repeats that step's calibrate.
                if (!info.mounted && viewState == ViewState.CALIBRATE_VIEW_NONE) showView(ViewState.CALIBRATE_VIEW_MOUNT);
                else showView(ViewState.CALIBRATE_VIEW_ALIGN);
            }
        }, new DeviceCommand.Callback() {
            @Override
            public void onFailure() {
                showView(ViewState.CALIBRATE_VIEW_MOUNT);
            }
        });

        // Registered for both sensors right away; readings are dropped until the ALIGN step is
        // shown.
        sensorManager.registerListener(this, accelerometer,
                SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(this, magnetometer,
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A scan backed out of, or refused Bluetooth or location, leaves no scope to calibrate.
        if (requestCode == 0 && resultCode != RESULT_OK) {
            finish();
        }
    }

    /**
     * Losing the scope ends calibration at whatever step it reached.
     */
    @Override
    protected void onConnectionLost()
    {
        finish();
    }

    /**
     * During ALIGN only, smooths each reading into its vector and, once both vectors exist, builds
     * the device rotation, remaps it for the screen rotation, takes the azimuth in degrees and
     * animates the needle to it.
     */
    @Override
    public void onSensorChanged(SensorEvent sensorEvent)
    {
        if (viewState != ViewState.CALIBRATE_VIEW_ALIGN) return;

        if (sensorEvent.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
            return; // The compass is unreliable, ignore the calculation
        }
        if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            if (gravity == null) gravity = sensorEvent.values.clone();
            lowPass(sensorEvent.values, gravity);
        }

        // Defaults leave the matrix unchanged; the switch below replaces them for the current
        // display rotation.
        int axisX = SensorManager.AXIS_X;
        int axisY = SensorManager.AXIS_Y;
        if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            if (geomagnetic == null) geomagnetic = sensorEvent.values.clone();
            lowPass(sensorEvent.values, geomagnetic);
        }

        if (gravity != null && geomagnetic != null) {
            float R[] = new float[9];
            float I[] = new float[9];
            // Returns false when the readings give no usable matrix, such as near free fall; that
            // reading is then skipped.
            boolean success = SensorManager.getRotationMatrix(R, I, gravity, geomagnetic);
            if (success) {
                int rotation = getWindowManager().getDefaultDisplay().getRotation();
                // Remapping makes the azimuth follow the screen's axes rather than the device's,
                // so a landscape display gives the heading of its top edge.
                switch (rotation) {
                    case Surface.ROTATION_0:     axisX = SensorManager.AXIS_X; axisY = SensorManager.AXIS_Y; break;
                    case Surface.ROTATION_90:    axisX = SensorManager.AXIS_Y; axisY = SensorManager.AXIS_MINUS_X; break;
                    case Surface.ROTATION_180:   axisX = SensorManager.AXIS_MINUS_X; axisY = SensorManager.AXIS_MINUS_Y; break;
                    case Surface.ROTATION_270:   axisX = SensorManager.AXIS_MINUS_Y; axisY = SensorManager.AXIS_X; break;
                }

                // Transform rotation matrix into azimuth/pitch/roll
                float outR[] = new float[9];
                SensorManager.remapCoordinateSystem(R, axisX, axisY, outR);
                float orientation[] = new float[3];
                SensorManager.getOrientation(outR, orientation);
                // Radians to degrees, negated so the needle turns against the heading: 0.5 rad
                // gives -28.65 degrees.
                float azimuth = -orientation[0] * 180f / (float) Math.PI;

                // Get the current rotation (if any). We need to know
                // where it starts from so we can calculate the shortest
                // distance to the desired location
                {
                    CompassRotation compassRotation = null;

                    float fromAzimuth = 0f;
                    Animation animation = compassNeedle.getAnimation();
                    if (animation != null) {
                        // The cast holds because only CompassRotation animations are started on
                        // the needle.
                        compassRotation = (CompassRotation) animation;
                        fromAzimuth = compassRotation.getCurrentAngle();
                    }
                    float toAzimuth = azimuth;
                    // Now go the shortest path
                    float toAzimuthAdjusted = toAzimuth;
                    // The needle may be mid-turn, so the difference is taken from its current
                    // drawn angle, brought back to -180..180 first. Shifting one end by 360 then
                    // keeps each turn at 180 degrees or less: from -170 to 170 becomes 190 to
                    // 170, a 20-degree turn instead of 340.
                    fromAzimuth = ((fromAzimuth + 180) % 360 + 360) % 360 - 180;
                    float turn = toAzimuth - fromAzimuth;
                    if (turn > 180) {
                        fromAzimuth += 360;
                    } else if (turn < -180) {
                        toAzimuthAdjusted += 360;
                    }
                    // A 200 ms linear turn; fillAfter keeps the needle at its final angle until
                    // the next reading replaces the animation.
                    compassRotation = new CompassRotation(fromAzimuth, toAzimuthAdjusted);
                    compassRotation.setDuration(200);
                    compassRotation.setFillAfter(true);
                    compassRotation.setInterpolator(new LinearInterpolator());
                    compassNeedle.startAnimation(compassRotation);
                }
            }
        }
    }

    /**
     * Exponential smoothing in place: each value moves 15 percent of the way towards the new
     * reading, so 10 with input 20 becomes 11.5. output must be at least as long as input; here
     * both come from the same sensor.
     */
    protected void lowPass( float[] input, float[] output ) {
        float alpha = 0.15f;

        for ( int i=0; i<input.length; i++ ) {
            output[i] = output[i] + alpha * (input[i] - output[i]);
        }
    }

    /**
     * Accuracy is checked on each event in onSensorChanged instead.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {

    }
}
