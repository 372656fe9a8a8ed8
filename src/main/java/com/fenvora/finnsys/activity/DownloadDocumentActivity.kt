/*
 * Downloads a document from a link passed in the launching intent into a fixed PDF file in the
 * app's external Downloads folder, then offers to share that file to WhatsApp. The proceed button
 * checks storage permission before it starts DownloadTask. If a permission has to be requested,
 * onRequestPermissionsResult starts the download when one permission is granted and the other is
 * already held. DownloadTask copies the HTTP body off the main thread and reports percent
 * progress. When it finishes, it shows either the share button or the proceed button again. The
 * file field ties the share intent, the background copy and the final check together.
 */
package com.fenvora.finnsys.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Environment
import android.text.TextUtils
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import com.fenvora.finnsys.R
import com.fenvora.finnsys.common.AppConstants
import com.fenvora.finnsys.common.DialogUtil
import com.fenvora.finnsys.common.Utility
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

class DownloadDocumentActivity : BaseActivity() {
    /**
     * Set in init() before any click can start the task; both the background copy and
     * onPostExecute read it.
     */
    var file: File? = null
    /**
     * Stays empty if the intent has no download_link, and then the proceed button only shows a
     * toast.
     */
    private var downloadLink: String = ""

    override fun init() {
        if(intent!=null){
            if(intent.hasExtra("activity_title")){
                title = intent.getStringExtra("activity_title")
            }
            if(intent.hasExtra("download_link")){
                downloadLink = intent.getStringExtra("download_link").toString()
            }
        }

        findViewById<RelativeLayout>(R.id.rlProceed).setOnClickListener {
            if(!TextUtils.isEmpty(downloadLink)){
                if (getReadPermission()) {
                    downloadDocument()
                }
            }else{
                Toast.makeText(this,"Downlink link not present",Toast.LENGTH_LONG).show()
            }
        }

        file = File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),"finnboard_doc.pdf" )
        // The content URI is built once here, before any download, so it points at the same path
        // that the task later writes to.
        val fileUri = FileProvider.getUriForFile(this, "com.fenvora.finnboard", file!!)
        findViewById<RelativeLayout>(R.id.rlShare).setOnClickListener {
            // Shares only to WhatsApp, by fixing the package on the intent; if that package is
            // missing, a dialog appears instead.
            if (appInstalledOrNot("com.whatsapp")) {
                val share = Intent()
                share.action = Intent.ACTION_SEND
                share.type = "application/pdf"
                share.putExtra(Intent.EXTRA_STREAM, fileUri)
                share.setPackage("com.whatsapp")
                startActivity(share)
            } else {
                DialogUtil.showDialog(this,"","Whatsapp is not installed on your phone")
            }
        }
    }

    /**
     * Asks the package manager for the package's info and treats NameNotFoundException as not
     * installed.
     */
    private fun appInstalledOrNot(uri: String): Boolean {
        val pm = packageManager
        var app_installed: Boolean
        app_installed = try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
        return app_installed
    }

    private fun downloadDocument() {
        // Each call builds a new task instance, because an AsyncTask can be executed only once.
        DownloadTask(this).execute(downloadLink)
    }

    private inner class DownloadTask(val context: Context) : AsyncTask<String, Int, String?>(){
        override fun onPreExecute() {
            super.onPreExecute()
            // Hiding proceed while the task runs stops a second download from starting, and the
            // labels reset to 0%.
            findViewById<RelativeLayout>(R.id.rlProceed).visibility = View.GONE
            findViewById<TextView>(R.id.tvStatus).text = "Downloading"
            findViewById<TextView>(R.id.tvProgress).text = "0%"
        }

        override fun onPostExecute(result: String?) {
            // Only the literal "Success" from doInBackground counts; an exception's text goes to
            // the else branch, which lets the user retry.
            if ("Success" == result) {
                // Even after success, the share button appears only if the file is really on disk.
                if (file!!.exists()) {
                    findViewById<RelativeLayout>(R.id.rlShare).visibility = View.VISIBLE
                } else {
                    findViewById<RelativeLayout>(R.id.rlProceed).visibility = View.VISIBLE
                }
            } else {
                findViewById<RelativeLayout>(R.id.rlProceed).visibility = View.VISIBLE
            }
            super.onPostExecute(result)
        }

        override fun onProgressUpdate(vararg values: Int?) {
            // values[0] is the percent that doInBackground publishes, from 0 to 100.
            findViewById<TextView>(R.id.tvProgress).text = "${values[0]}%"
            findViewById<ProgressBar>(R.id.progressBar).progress = values[0] ?: 0
            if (values[0] == 100) {
                findViewById<TextView>(R.id.tvStatus).text = "Download Complete"
            }
        }

        /**
         * Streams the URL body into file in 4096-byte chunks and returns "Success" or the
         * exception's text; progress is total*100/fileLength, so 8192 of 20480 bytes gives 40.
         */
        override fun doInBackground(vararg sUrl: String): String? {
            var input: InputStream? = null
            var output: OutputStream? = null
            var connection: HttpURLConnection? = null
            try {
                val url = URL(sUrl[0])
                connection = url.openConnection() as HttpURLConnection
                connection.connect()

                val fileLength = connection.contentLength

                input = connection.inputStream

                output = FileOutputStream(file?.absolutePath.toString())

                val data = ByteArray(4096)
                var total: Long = 0
                var count: Int
                // read returns -1 at end of stream; otherwise count holds the size of this chunk,
                // which can be less than 4096.
                while (input?.read(data).also { count = it!! } != -1) {
                    if (isCancelled) {
                        input?.close()
                        return null
                    }
                    total += count.toLong()

                    // contentLength is -1 when the server sends no length; progress is then
                    // skipped rather than divided by it.
                    if (fileLength > 0) {
                        publishProgress((total * 100 / fileLength).toInt())
                    }
                    output?.write(data, 0, count)
                }
            } catch (e: Exception) {
                return e.toString()
            } finally {
                // A failed close is swallowed, so the connection is still disconnected below.
                try {
                    output?.close()
                    input?.close()
                } catch (ignored: IOException) {
                }

                connection?.disconnect()
            }
            return "Success"
        }

    }

    /**
     * Returns true if read permission is already held; otherwise it starts the system request and
     * returns false, and the download is left to onRequestPermissionsResult.
     */
    fun getReadPermission(): Boolean {
        if (Utility.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return true
        } else {
            requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), AppConstants.Request_Read_External_Storage)
            return false
        }
    }

    /**
     * Same pattern as getReadPermission, for write access, with its own request code.
     */
    fun getWritePermission(): Boolean {
        if (Utility.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return true
        } else {
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), AppConstants.Request_Write_External_Storage)
            return false
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // After read is granted, write is checked or requested; the download starts here only
            // if write is already held, and otherwise the write branch starts it.
            AppConstants.Request_Read_External_Storage -> if (grantResults.size > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED && getWritePermission()) {
                downloadDocument()
            }
            AppConstants.Request_Write_External_Storage -> if (grantResults.size > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED && getReadPermission()) {
                downloadDocument()
            }
        }
    }
    override fun getLayoutResourceId(): Int {
        return R.layout.activity_download_document
    }

}
