@file:JvmName("MediaStorageKt")

package com.melvevex.camera.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build

/**
 * Binds the whole process to Wi-Fi when one becomes available, so all later connections use it.
 * Below API 21 this does nothing.
 */
fun bindToWifi(mContext: Context) {
    try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val connectivityManager =
                mContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val builder = NetworkRequest.Builder()
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            connectivityManager.requestNetwork(
                builder.build(),
                object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        super.onAvailable(network)

                        // bindProcessToNetwork needs API 23. On 21 and 22 a network is requested
                        // but the process is not bound.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            connectivityManager.bindProcessToNetwork(network)
                        }
                        println("===============网络切换到wifi")
                    }
                })
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
