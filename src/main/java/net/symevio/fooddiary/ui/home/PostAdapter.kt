/*
 * Shows posts in a RecyclerView list adapter. Each row shows the post's title, its relative time,
 * its first media image or a placeholder, and the publisher's name and avatar read live from the
 * database under Users/<publisher id>. addList stores the full list and shows it, and filter
 * derives the shown list from that stored copy. Each view holder keeps a function that detaches
 * its database listener, which runs before every rebind and when the row is recycled. Tapping a
 * row opens DetailActivity with the post as an extra.
 */
package net.symevio.fooddiary.ui.home

import android.content.Context
import android.content.Intent
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import de.hdodenhof.circleimageview.CircleImageView
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.symevio.fooddiary.R
import net.symevio.fooddiary.databinding.PostItemBinding
import net.symevio.fooddiary.model.Post
import net.symevio.fooddiary.ui.DetailActivity

class PostAdapter(private val context: Context) : ListAdapter<Post, PostAdapter.PostViewHolder>(DiffCallback) {

    private val adapterScope = CoroutineScope(Dispatchers.Default)
    /**
     * Last list given to addList. Filter always starts from it, so successive queries don't narrow
     * each other. It is null until addList runs, so filter submits an empty list before then.
     */
    private var unfilteredList: List<Post>? = null

    fun addList(allPosts: List<Post>) {
        adapterScope.launch {
            // The list is changed on the main thread, and notifyDataSetChanged makes every visible
            // row rebind even where the diff finds no change.
            withContext(Dispatchers.Main) {
                unfilteredList = allPosts
                submitList(allPosts)
                notifyDataSetChanged()
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PostViewHolder {
        val binding = PostItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return PostViewHolder(binding)
    }

    /**
     * Without this, a recycled row's listener could still write another post's publisher into
     * views that now show a different post.
     */
    override fun onViewRecycled(holder: PostViewHolder) {
        holder.removePublisherListener()
    }

    override fun onBindViewHolder(holder: PostViewHolder, position: Int) {
        if (position != RecyclerView.NO_POSITION) {
            val item = getItem(position)
            holder.bind(item)
        }
    }

    inner class PostViewHolder(private val binding: PostItemBinding) : RecyclerView.ViewHolder(binding.root) {

        /** Removes the listener that the last bind attached for its post's publisher. */
        var removePublisherListener: () -> Unit = {}

        fun bind(post: Post) = with(binding) {
            postTitleTv.text = post.name
            postTimestampTv.text = DateUtils.getRelativeTimeSpanString(post.timestamp)

            if (post.mediaUrlList.isNotEmpty()) {
                postViewMedia.load(post.mediaUrlList[0]) {
                    crossfade(true)
                    crossfade(500)
                    placeholder(R.drawable.bg_overlay)
                    error(R.drawable.bg_overlay)
                }
            } else {
                postViewMedia.load(R.drawable.ic_no_image) {
                    crossfade(false)
                    placeholder(R.drawable.ic_no_image)
                }
            }

            with(post) {
                // The holder starts with a no-op remover, so the first bind is harmless. Later
                // binds detach the previous publisher's listener before attaching the new one.
                removePublisherListener()
                removePublisherListener = publisherInfo(postProfileIv, postNameTv, this.publisher)
            }

            itemView.setOnClickListener {
                context.apply {
                    val intent = Intent(this, DetailActivity::class.java).apply {
                        putExtra("PostObj", post)
                    }
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * Attaches a live listener for userId and returns a function that detaches that same listener
     * and reference.
     */
    private fun publisherInfo(
        imageProfile: CircleImageView, userName: TextView, userId: String
    ): () -> Unit {
        val databaseReference = Firebase.database.reference.child("Users").child(userId)
        val publisherListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {

                val name = snapshot.child("name").value?.toString().orEmpty()
                val image = snapshot.child("image").value?.toString().orEmpty()

                // If the name or image is missing or empty, the row keeps whatever it showed before.
                if (name.isEmpty() || image.isEmpty()) {
                    return
                }

                userName.text = name
                imageProfile.load(image) {
                    error(R.drawable.ic_face)
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {
                print(databaseError.message)
            }
        }

        // This listener fires once with the current user data and again on every later change to
        // that user node, until the returned function removes it.
        databaseReference.addValueEventListener(publisherListener)
        return { databaseReference.removeEventListener(publisherListener) }
    }

    fun filter(query: String) {
        val queryList = mutableListOf<Post>()
        // Both sides are lowercased with the default locale, so the query "Pie" matches the title
        // "apple pie". An empty query restores the whole stored list.
        if (query.isNotEmpty()) {
            unfilteredList?.let {
                queryList.addAll(it.filter { item ->
                    item.name.lowercase(Locale.getDefault()).contains(query.lowercase(Locale.getDefault()))
                })
            }
        } else {
            unfilteredList?.let { queryList.addAll(it) }
        }
        // A fresh list is submitted each time, so DiffUtil compares it against what is currently
        // shown.
        submitList(queryList)
    }

    companion object DiffCallback : DiffUtil.ItemCallback<Post>() {

        /**
         * Rows are matched by postId. Two posts with equal ids count as the same row, even if
         * other fields differ.
         */
        override fun areItemsTheSame(oldItem: Post, newItem: Post): Boolean {
            return oldItem.postId == newItem.postId
        }

        /**
         * Uses Post.equals, so any difference it detects makes the row rebind.
         */
        override fun areContentsTheSame(oldItem: Post, newItem: Post): Boolean {
            return oldItem == newItem
        }

    }

}
