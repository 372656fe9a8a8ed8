/*
 * Builds the text of an app-download message from session flags and shares it through the system
 * share sheet. If both store flags are "0", one generic app name and the shared fund connect URL
 * are used for both stores. Otherwise each platform whose flag is "1" takes its own name and store
 * URL from the session, and the rest fall back to the generic name and URL.
 */
package com.fenvora.finnsys.activity

import android.content.Intent
import android.widget.RelativeLayout
import android.widget.TextView

import com.fenvora.finnsys.R
import com.fenvora.finnsys.common.SessionUtil

class ShareAppActivity : BaseActivity() {
    override fun getLayoutResourceId(): Int {
        return R.layout.activity_share
    }

    /**
     * The message starts with this header; init appends the store lines once per activity
     * creation.
     */
    private var messageText: String = "Click on the link below to download the app :\n\n"

    override fun init() {
        title = "Share App"

        val has_android_app = SessionUtil.getValueForKey(this, "has_android_app")
        val has_ios_app = SessionUtil.getValueForKey(this, "has_ios_app")
        var app_url: String? = SessionUtil.getValueForKey(this, "fund_connect_url")
        // Only the exact pair "0" and "0" takes this branch; any other value, including null, goes
        // to the per-platform branch.
        if ("0" == has_android_app && "0" == has_ios_app) {
            messageText += "Fundconnect on Android and Apple store\n$app_url"
            findViewById<TextView>(R.id.tvAndroidAppName).text = "Fundconnect"
            findViewById<TextView>(R.id.tvIosAppName).text = "Fundconnect"
        } else {
            var android_app_name = "Fundconnect"
            var ios_app_name = "Fundconnect"
            // The Android URL defaults to the shared URL and changes only when the Android flag is
            // "1".
            var android_app_url: String? = app_url
            if ("1" == has_android_app) {
                android_app_name = SessionUtil.getValueForKey(this, "android_app_name")!!
                android_app_url = SessionUtil.getValueForKey(this, "app_url_and")
            }
            messageText += "Android Store - $android_app_name\n$android_app_url"
            if ("1" == has_ios_app) {
                ios_app_name = SessionUtil.getValueForKey(this, "ios_app_name")!!
                // app_url is reused for iOS. For example, flags "1" and "0" give Android's own
                // name and app_url_and, then "Fundconnect" with fund_connect_url for Apple.
                app_url = SessionUtil.getValueForKey(this, "app_url_ios")
            }
            messageText += "\n\nApple Store - $ios_app_name\n$app_url"
            findViewById<TextView>(R.id.tvAndroidAppName).text = android_app_name
            findViewById<TextView>(R.id.tvIosAppName).text = ios_app_name
        }

        findViewById<RelativeLayout>(R.id.rlProceed).setOnClickListener {
            // ACTION_SEND with text/plain lets any text-sharing app receive messageText, and the
            // chooser asks the user to pick one each time.
            val sendIntent = Intent(Intent.ACTION_SEND)
            sendIntent.type = "text/plain"
            sendIntent.putExtra(Intent.EXTRA_TEXT, messageText)
            startActivity(Intent.createChooser(sendIntent, "Share app"))
        }

    }
}
