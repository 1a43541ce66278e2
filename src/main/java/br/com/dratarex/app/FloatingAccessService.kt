/*
 * Shows a small image button in a system overlay window that brings the main activity up from any
 * app. The companion's start launches the service only when overlay drawing is allowed. onCreate
 * adds the view to the WindowManager and keeps it in button, so onDestroy removes that same view.
 * FLAG_NOT_FOCUSABLE keeps key input and focus with the app underneath.
 */
package br.com.dratarex.app

import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.IBinder
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView

/** A floating button over other apps that opens DratarexPay. */
class FloatingAccessService : Service() {
    companion object {
        /** False when the app may not draw over other apps. */
        fun start(context: Context): Boolean {
            if (!Settings.canDrawOverlays(context)) return false
            context.startService(Intent(context, FloatingAccessService::class.java))
            return true
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, FloatingAccessService::class.java))
        }
    }

    private var button: View? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val view = ImageView(this).apply {
            setImageResource(R.drawable.dratarex_mark)
            contentDescription = "Abrir DratarexPay"
            setOnClickListener {
                // A service has no task of its own, so an activity started from it needs
                // FLAG_ACTIVITY_NEW_TASK.
                startActivity(Intent(this@FloatingAccessService, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
        // WRAP_CONTENT sizes the window to the image, and gravity pins it to the top-right corner,
        // 240 pixels below the top edge.
        getSystemService(WindowManager::class.java).addView(
            view,
            WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT,
            ).apply { gravity = Gravity.TOP or Gravity.END; y = 240 },
        )
        button = view
    }

    override fun onDestroy() {
        button?.let { getSystemService(WindowManager::class.java).removeView(it) }
        super.onDestroy()
    }
}
