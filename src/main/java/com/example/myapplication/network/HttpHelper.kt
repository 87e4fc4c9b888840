/*
 * Sends a JSON body by POST on a GlobalScope coroutine and reports through the callback whether a
 * response body was read. The URL, response code and body are printed, and an exception while
 * connecting, writing or reading reports false.
 */
package com.example.myapplication.network

import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class HttpHelper {
    companion object {
        /**
         * Returns at once; the callback runs later on the coroutine's background thread, not on
         * the caller's thread.
         */
        fun sendPostRequest(url: String, param: String, callback: ((Boolean) -> Unit)) {
            GlobalScope.launch {
                val obj = URL(url)
                try {
                    var con: HttpURLConnection = obj.openConnection() as HttpURLConnection
                    con.requestMethod = "POST"
                    con.doOutput = true
                    con.setRequestProperty("Content-Type", "application/json")
                    val wr = OutputStreamWriter(con.outputStream)
                    wr.write(param)
                    wr.flush()
                    println("""URL : $url""")
                    println("Response Code : " + con.responseCode)
                    // For error status codes, HttpURLConnection throws when the input stream is
                    // read, so such responses report false.
                    BufferedReader(
                        InputStreamReader(con.inputStream)
                    ).use { `in` ->
                        val response = StringBuffer()
                        var inputline: String?
                        while (`in`.readLine().also { inputline = it } != null) {
                            response.append(inputline)
                        }
                        `in`.close()
                        println("""Response : $response""")
                        callback(true)
                    }
                } catch (e: ConnectException) {
                    // Caught before the general Exception handler, which would otherwise take it.
                    Log.e("Zive", "CONNECT EXCEPTION")
                    callback(false)
                } catch (e: Exception) {
                    Log.e("Zive", "EXCEPTION")
                    callback(false)
                }
            }
        }
    }
}
