/*
 * requestDelete shows the system dialog asking the user to delete media items, then suspends until
 * the answer arrives through a retained ActivityResultFragment. delete wraps that call for callers
 * that want a callback on the main thread. bindToWifi requests a Wi-Fi network and, once one
 * becomes available, binds the whole process to it.
 */
@file:JvmName("MediaStorageKt")

package com.melvevex.camera.utils

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.support.annotation.RequiresApi
import android.support.v4.app.FragmentActivity

import com.melvevex.camera.model.AlbumItemModel
import com.melvevex.camera.utils.ActivityResultFragment.Companion.NAME
import com.melvevex.camera.utils.ActivityResultFragment.Companion.REQUEST_CODE

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object MediaStorage {
    @RequiresApi(Build.VERSION_CODES.R)
    suspend fun requestDelete(activity: FragmentActivity, uris: List<Uri>): Boolean {
        println("123-> remove2  ${uris.toString()}")
        val fm = activity.supportFragmentManager
        // Reuses the fragment found under its tag, or adds one synchronously with commitNow,
        // because the fragment must be attached before it can start the intent sender.
        val fragment = (fm.findFragmentByTag(NAME) as? ActivityResultFragment) ?: ActivityResultFragment().also {
            fm.beginTransaction().add(it, NAME).commitNowAllowingStateLoss()
        }
        val result = CompletableDeferred<Boolean>()
        // One-shot callback: it yields true only for RESULT_OK with the same request code, so a
        // cancelled dialog yields false. REQUEST_CODE 18745 stays within the 16-bit limit that the
        // support library puts on fragment request codes.
        fragment.callback = { requestCode, resultCode, _ ->
            result.complete(resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE)
        }
        try {
            val intentSender = MediaStore.createDeleteRequest(activity.contentResolver, uris).intentSender
            fragment.startIntentSenderForResult(
                intentSender, REQUEST_CODE, null, 0, 0, 0, null
            )
        } catch (e: Exception) {
            e.printStackTrace()
            fragment.callback = null
            return false
        }
        // Suspends until the user answers; an exception while building or launching the request
        // has already returned false.
        return result.await()
    }

    @RequiresApi(Build.VERSION_CODES.R)
    fun delete(context: Context, items: List<AlbumItemModel>, callback: (deleted: Boolean) -> Unit) {
        // Maps the URIs off the main thread, then switches to Main for the fragment transaction
        // and the dialog, so callback runs on the main thread too; context must be a
        // FragmentActivity, or the cast throws.
        GlobalScope.launch {
            val uris = items.map { it.fileUri }
            withContext(Dispatchers.Main) {
                val deleted = requestDelete(context as FragmentActivity, uris)
                callback.invoke(deleted)
            }
        }
    }
}

fun bindToWifi(mContext: Context) {
    try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val connectivityManager =
                mContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val builder = NetworkRequest.Builder()
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            // The request stays registered, so onAvailable runs for each Wi-Fi network that
            // appears; before API 23 it only logs and binds nothing.
            connectivityManager.requestNetwork(
                builder.build(),
                object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        super.onAvailable(network)

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // From here on, the process's new sockets and DNS lookups go through
                            // this Wi-Fi network.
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
