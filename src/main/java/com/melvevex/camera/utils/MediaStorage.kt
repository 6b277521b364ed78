package com.melvevex.camera.utils

import android.app.Activity
import android.content.Context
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
        // Reuses the fragment by tag. commitNow attaches it before startIntentSenderForResult
        // needs it.
        val fragment = (fm.findFragmentByTag(NAME) as? ActivityResultFragment) ?: ActivityResultFragment().also {
            fm.beginTransaction().add(it, NAME).commitNowAllowingStateLoss()
        }
        val result = CompletableDeferred<Boolean>()
        // Set before the request starts. A cancel or another request code gives false.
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
            // Cleared so a late result cannot complete this deferred.
            fragment.callback = null
            return false
        }
        // Suspends until onActivityResult on the fragment delivers the result.
        return result.await()
    }

    @RequiresApi(Build.VERSION_CODES.R)
    fun delete(context: Context, items: List<AlbumItemModel>, callback: (deleted: Boolean) -> Unit) {
        GlobalScope.launch {
            val uris = items.map { it.fileUri }
            // Fragment transactions and starting the request run on Main, and the callback runs
            // there too. context must be a FragmentActivity, or the cast throws.
            withContext(Dispatchers.Main) {
                val deleted = requestDelete(context as FragmentActivity, uris)
                callback.invoke(deleted)
            }
        }
    }
}
