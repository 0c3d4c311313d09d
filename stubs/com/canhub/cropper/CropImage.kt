// Stand-in for the image cropper's CropImage (activity() builder, getActivityResult,
// CROP_IMAGE_ACTIVITY_REQUEST_CODE) and CropImageView.CropShape: the builder starts
// CropImageActivity for a result, whose data is the cropped image's uri.
package com.canhub.cropper

import android.app.Activity
import android.content.Intent
import android.net.Uri

object CropImage {
    const val CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203

    fun activity() = ActivityBuilder()

    fun getActivityResult(data: Intent?): ActivityResult? = data?.let { ActivityResult(it.data) }

    class ActivityBuilder internal constructor() {
        private val intent = Intent()

        fun setAspectRatio(aspectRatioX: Int, aspectRatioY: Int) = apply {
            intent.putExtra(CropImageActivity.ASPECT_X, aspectRatioX).putExtra(CropImageActivity.ASPECT_Y, aspectRatioY)
        }

        fun setCropShape(cropShape: CropImageView.CropShape) = apply {
            intent.putExtra(CropImageActivity.SHAPE, cropShape.name)
        }

        fun start(activity: Activity) {
            intent.setClass(activity, CropImageActivity::class.java)
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE)
        }
    }

    class ActivityResult(val uri: Uri?)
}

class CropImageView private constructor() {
    enum class CropShape { RECTANGLE, OVAL }
}
