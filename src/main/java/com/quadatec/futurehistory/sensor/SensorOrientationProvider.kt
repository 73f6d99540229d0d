/*
 * Turns sensor events into [yaw, pitch, roll] in degrees for the listener. start registers either
 * the rotation vector sensor alone or the accelerometer and magnetometer together; with neither it
 * reports a missing sensor and stays stopped. Each event fills the shared rotation matrix, and
 * remap turns that matrix to the mode and to SensorHelper's display rotation before getOrientation
 * reads the angles from it. SensorHelper.configure runs only when the context is an Activity;
 * otherwise the rotation last stored there is used. stop unregisters and drops the smoothed
 * readings.
 */
package com.quadatec.futurehistory.sensor

import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.view.Surface
import ar.SensorHelper

/**
 * Heading from the rotation vector sensor, or from accelerometer + magnetometer where that is
 * missing. The axes are remapped to the mode and to the display rotation.
 */
class SensorOrientationProvider(
    private val context: Context,
    private val mode: OrientationProvider.Mode,
    private val sensorManager: SensorManager,
    private val listener: OrientationProvider.Listener
) : OrientationProvider, SensorEventListener {

    /** Latest heading in degrees (-180..180, 0 = north). */
    var yaw = 0f
        private set

    /** Latest pitch in degrees. */
    var pitch = 0f
        private set

    private val rotationVector: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
    private val accelerometer: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    private val magnetometer: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)

    private val gravity = FloatArray(3)
    private val geomagnetic = FloatArray(3)
    private var hasGravity = false
    private var hasGeomagnetic = false
    private val rotation = FloatArray(9)
    private val remapped = FloatArray(9)
    private val angles = FloatArray(3)
    private var started = false

    override fun start() {
        // Guards against registering twice. When no sensor is found, started stays false, so each
        // later start reports onSensorMissing again.
        if (started) return
        if (context is Activity) {
            SensorHelper.configure(context)
        }
        // With the rotation vector present the other two sensors are never registered, so the
        // accelerometer and magnetometer branches below run only in the fallback.
        if (rotationVector != null) {
            sensorManager.registerListener(this, rotationVector, SensorManager.SENSOR_DELAY_UI)
        } else if (accelerometer != null && magnetometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI)
            sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI)
        } else {
            listener.onSensorMissing()
            return
        }
        started = true
    }

    override fun stop() {
        if (!started) return
        sensorManager.unregisterListener(this)
        started = false
        // Cleared so that the next start takes its first readings as they are instead of blending
        // them with old values.
        hasGravity = false
        hasGeomagnetic = false
    }

    override fun onSensorChanged(event: SensorEvent) {
        when (event.sensor.type) {
            Sensor.TYPE_ROTATION_VECTOR -> SensorManager.getRotationMatrixFromVector(rotation, event.values)
            Sensor.TYPE_ACCELEROMETER -> {
                lowPass(event.values, gravity, hasGravity)
                hasGravity = true
                // Nothing is reported until both kinds of reading have arrived and
                // getRotationMatrix returns true.
                if (!updateFromGravityAndField()) return
            }
            Sensor.TYPE_MAGNETIC_FIELD -> {
                lowPass(event.values, geomagnetic, hasGeomagnetic)
                hasGeomagnetic = true
                if (!updateFromGravityAndField()) return
            }
            else -> return
        }
        remap()
        SensorManager.getOrientation(remapped, angles)
        // angles[0] is the azimuth in radians from -π to π, so yaw lands in -180..180; for example
        // π/2 gives 90.
        yaw = Math.toDegrees(angles[0].toDouble()).toFloat()
        pitch = Math.toDegrees(angles[1].toDouble()).toFloat()
        val roll = Math.toDegrees(angles[2].toDouble()).toFloat()
        listener.onOrientationChanged(floatArrayOf(yaw, pitch, roll))
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        // The accelerometer's accuracy says nothing about the heading.
        if (sensor.type != Sensor.TYPE_ACCELEROMETER) {
            listener.onAccuracyChanged(accuracy)
        }
    }

    /**
     * Evaluated left to right, so getRotationMatrix is only called once both smoothed arrays hold
     * data.
     */
    private fun updateFromGravityAndField(): Boolean =
        hasGravity && hasGeomagnetic && SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)

    /** Smooths raw accelerometer / magnetometer values; the first reading is taken as it is. */
    private fun lowPass(input: FloatArray, output: FloatArray, hasPrevious: Boolean) {
        for (i in output.indices) {
            // Each reading moves the output a fifth of the way toward it: with a previous 9.0, an
            // input of 10.0 and SMOOTHING 0.2, the output becomes 9.0 + 0.2 × 1.0 = 9.2.
            output[i] = if (hasPrevious) output[i] + SMOOTHING * (input[i] - output[i]) else input[i]
        }
    }

    private fun remap() {
        val lookThrough = mode == OrientationProvider.Mode.LOOK_THROUGH
        // Each pair tells remapCoordinateSystem which device axis becomes the new X and which the
        // new Y. LOOK_THROUGH puts Z where FLAT puts Y, and the turned displays swap and negate
        // the axes to match.
        val (x, y) = when (SensorHelper.displayRotation) {
            Surface.ROTATION_90 ->
                if (lookThrough) SensorManager.AXIS_Z to SensorManager.AXIS_MINUS_X
                else SensorManager.AXIS_Y to SensorManager.AXIS_MINUS_X
            Surface.ROTATION_180 ->
                if (lookThrough) SensorManager.AXIS_MINUS_X to SensorManager.AXIS_MINUS_Z
                else SensorManager.AXIS_MINUS_X to SensorManager.AXIS_MINUS_Y
            Surface.ROTATION_270 ->
                if (lookThrough) SensorManager.AXIS_MINUS_Z to SensorManager.AXIS_X
                else SensorManager.AXIS_MINUS_Y to SensorManager.AXIS_X
            else ->
                if (lookThrough) SensorManager.AXIS_X to SensorManager.AXIS_Z
                else SensorManager.AXIS_X to SensorManager.AXIS_Y
        }
        // The result goes to remapped, so rotation keeps the device axes for the next event.
        SensorManager.remapCoordinateSystem(rotation, x, y, remapped)
    }

    private companion object {
        const val SMOOTHING = 0.2f
    }
}
