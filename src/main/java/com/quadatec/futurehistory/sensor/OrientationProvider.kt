package com.quadatec.futurehistory.sensor

/** Device orientation source: how the device is held (mode) and where its readings go (listener). */
interface OrientationProvider {

    /**
     * LOOK_THROUGH: the device is held upright and the heading is where the back camera looks.
     * FLAT: the device lies flat and the heading is where its top edge points.
     */
    enum class Mode { LOOK_THROUGH, FLAT }

    interface Listener {
        /** [azimuth, pitch, roll] in degrees; azimuth is -180..180, 0 = north. */
        fun onOrientationChanged(orientationDegrees: FloatArray)

        /** One of SensorManager.SENSOR_STATUS_*. */
        fun onAccuracyChanged(accuracy: Int)

        /** The device has no sensors to compute a heading from. */
        fun onSensorMissing()
    }

    fun start()

    fun stop()
}
