package com.melvevex.camera.utils

import android.content.Intent
import android.support.v4.app.Fragment

class ActivityResultFragment : Fragment() {
    var callback: ((requestCode: Int, resultCode: Int, data: Intent?) -> Unit)? = null

    init {
        // Kept with its callback when the activity is recreated, so the result still reaches it.
        retainInstance = true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        callback?.invoke(requestCode, resultCode, data)
        // One-shot: cleared after the first result, so a later result cannot reach an old handler.
        callback = null
    }

    companion object {
        /**
         * Used as the tag, so each activity holds only one instance.
         */
        const val NAME = "ActivityResultFragment_op"
        const val REQUEST_CODE = 18745
    }
}
