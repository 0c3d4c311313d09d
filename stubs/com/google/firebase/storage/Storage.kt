// Stand-in for Firebase Storage (FirebaseStorage, StorageReference, upload snapshot and metadata):
// objects are files under the app's files dir; a download URL is the file:// URI of the file.
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.ktx.Firebase
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

class FirebaseStorage private constructor() {
    val reference: StorageReference get() = StorageReference("")

    // Accepts only the URLs handed out by downloadUrl.
    fun getReferenceFromUrl(url: String): StorageReference {
        val root = storageDir().path + "/"
        val path = Uri.parse(url).takeIf { it.scheme == "file" }?.path
        require(path != null && path.startsWith(root)) { "Not a storage URL: $url" }
        return StorageReference(path.removePrefix(root))
    }

    companion object {
        private val instance = FirebaseStorage()

        fun getInstance() = instance
    }
}

private fun storageDir() = File(Firebase.app.filesDir, "firebase_storage")

class StorageReference internal constructor(private val path: String) {
    private val file get() = File(storageDir(), path)

    val downloadUrl: Task<Uri>
        get() = if (file.isFile) Tasks.forResult(Uri.fromFile(file)) else Tasks.forException(missing())

    fun child(pathString: String) =
        StorageReference("$path/$pathString".split('/').filter { it.isNotEmpty() }.joinToString("/"))

    // A file that cannot be written (no room, no rights) fails the task, as a failed upload does.
    fun putBytes(bytes: ByteArray): Task<UploadTask.TaskSnapshot> = try {
        file.parentFile!!.mkdirs()
        file.writeBytes(bytes)
        Tasks.forResult(UploadTask.TaskSnapshot(StorageMetadata(this)))
    } catch (e: IOException) {
        Tasks.forException(e)
    }

    fun delete(): Task<Void> = if (file.delete()) Tasks.forResult(null) else Tasks.forException(missing())

    private fun missing() = FileNotFoundException("Object does not exist at location: $path")
}

object UploadTask {
    class TaskSnapshot internal constructor(val metadata: StorageMetadata?)
}

class StorageMetadata internal constructor(val reference: StorageReference?)
