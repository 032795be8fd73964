package com.valvavo.app.util

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

/**
 * Lê o sensor de proximidade e avisa quando o aparelho chega perto do rosto ou se afasta dele.
 * Sem sensor no aparelho, nada é lido e isNearEar() fica false.
 */
class ProximitySensorHelper(context: Context) : SensorEventListener {

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private val sensor: Sensor? = sensorManager?.getDefaultSensor(Sensor.TYPE_PROXIMITY)

    private var isListening = false
    private var isNear = false

    /** Chamado a cada mudança entre perto e longe (isNear = true perto do rosto). */
    var onProximityChanged: ((isNear: Boolean) -> Unit)? = null

    /** Última leitura do sensor. */
    fun isNearEar(): Boolean = isNear

    fun startListening() {
        if (isListening || sensor == null) return
        isListening = sensorManager?.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL) == true
    }

    fun stopListening() {
        if (!isListening) return
        sensorManager?.unregisterListener(this)
        isListening = false
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor?.type != Sensor.TYPE_PROXIMITY || event.values.isEmpty()) return
        // Muitos sensores só informam "perto" (0) ou o alcance máximo; abaixo de 5 cm conta como perto
        val maxRange = sensor?.maximumRange ?: 0f
        val threshold = if (maxRange > 0f) minOf(maxRange, NEAR_THRESHOLD_CM) else NEAR_THRESHOLD_CM
        val near = event.values[0] < threshold
        if (near != isNear) {
            isNear = near
            onProximityChanged?.invoke(near)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    private companion object {
        const val NEAR_THRESHOLD_CM = 5f
    }
}
