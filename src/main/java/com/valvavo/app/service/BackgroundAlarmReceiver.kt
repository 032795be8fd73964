package com.valvavo.app.service

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.Log
import com.valvavo.app.ValvaVoApp

/**
 * Watchdog do modo segundo plano: um alarme periódico, armado pelo ValvaVoBackgroundService, que o
 * inicia de novo caso o sistema o tenha encerrado. Sem usuário logado o alarme se desarma.
 */
class BackgroundAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_WATCHDOG) return
        val app = context.applicationContext as? ValvaVoApp
        if (app == null || !app.preferencesManager.isLoggedIn) {
            cancelWatchdog(context)
            return
        }
        ValvaVoBackgroundService.start(context)
    }

    companion object {
        private const val TAG = "BackgroundAlarm"
        private const val ACTION_WATCHDOG = "com.valvavo.app.ACTION_BG_WATCHDOG"
        private const val INTERVAL_MS = AlarmManager.INTERVAL_FIFTEEN_MINUTES

        private fun watchdogIntent(context: Context): PendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            Intent(context, BackgroundAlarmReceiver::class.java).setAction(ACTION_WATCHDOG),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        /** Arma (ou rearma) o alarme periódico; chamado quando o serviço de segundo plano inicia. */
        fun scheduleWatchdog(context: Context) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
            try {
                alarmManager.setInexactRepeating(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + INTERVAL_MS,
                    INTERVAL_MS,
                    watchdogIntent(context)
                )
            } catch (e: Exception) {
                Log.e(TAG, "Falha ao agendar o watchdog", e)
            }
        }

        fun cancelWatchdog(context: Context) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
            alarmManager.cancel(watchdogIntent(context))
        }
    }
}
