// Stand-in for the image cropper's crop screen: lets the user pick an image, crops it centred to
// the asked aspect ratio (OVAL leaves the corners transparent), saves it in the cache dir and
// returns its uri as the result's data. Needs a manifest entry.
package com.canhub.cropper

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.net.Uri
import android.os.Bundle
import java.io.File

class CropImageActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val picked = data?.data
        val cropped = if (resultCode == RESULT_OK && picked != null) crop(picked) else null
        if (cropped != null) setResult(RESULT_OK, Intent().setData(cropped)) else setResult(RESULT_CANCELED)
        finish()
    }

    /** Null when the picked file is no image. */
    private fun crop(source: Uri): Uri? {
        val image = contentResolver.openInputStream(source)?.use { BitmapFactory.decodeStream(it) } ?: return null
        val x = intent.getIntExtra(ASPECT_X, 0)
        val y = intent.getIntExtra(ASPECT_Y, 0)
        var w = image.width
        var h = image.height
        if (x > 0 && y > 0) {
            if (w.toLong() * y > h.toLong() * x) w = h * x / y else h = w * y / x
        }
        var out = Bitmap.createBitmap(image, (image.width - w) / 2, (image.height - h) / 2, w, h)
        val oval = intent.getStringExtra(SHAPE) == CropImageView.CropShape.OVAL.name
        if (oval) {
            val rect = out
            out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                shader = BitmapShader(rect, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            }
            Canvas(out).drawOval(RectF(0f, 0f, w.toFloat(), h.toFloat()), paint)
        }
        val file = File(cacheDir, "cropped_${System.currentTimeMillis()}.${if (oval) "png" else "jpg"}")
        file.outputStream().use {
            out.compress(if (oval) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 90, it)
        }
        return Uri.fromFile(file)
    }

    companion object {
        private const val PICK_IMAGE = 1
        internal const val ASPECT_X = "aspect_x"
        internal const val ASPECT_Y = "aspect_y"
        internal const val SHAPE = "shape"
    }
}
