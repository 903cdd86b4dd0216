package com.veldeno.ui.validate_verification_code

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

/**
 * Receives the verification SMS that the SMS Retriever started by the number screens catches, and hands its text
 * to the code screen as the broadcast_otp_message broadcast.
 */
class SmsRetrieverReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != SmsRetriever.SMS_RETRIEVED_ACTION) return
        val status = intent.extras?.get(SmsRetriever.EXTRA_STATUS) as? Status ?: return
        if (status.statusCode == CommonStatusCodes.SUCCESS) {
            val message = intent.extras?.getString(SmsRetriever.EXTRA_SMS_MESSAGE) ?: return
            LocalBroadcastManager.getInstance(context)
                .sendBroadcast(Intent("broadcast_otp_message").putExtra("broadcast_otp_message", message))
        }
    }
}
