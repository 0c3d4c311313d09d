/*
 * Shows one Post that arrives as a serializable extra under "PostObj". It fills the text views, a
 * rating bar and either an auto-cycling image slider or a no-image placeholder. A map button opens
 * MapActivity with the post's name, address and coordinates. Only the post's publisher sees the
 * delete icon, and confirming deletion removes the database node and every stored media file
 * before closing the screen. If the extra is missing, none of the views are filled and no
 * listeners are set.
 */
package net.symevio.fooddiary.ui

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.format.DateUtils
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.ktx.storage
import com.smarteist.autoimageslider.IndicatorView.animation.type.IndicatorAnimationType
import com.smarteist.autoimageslider.SliderAnimations
import dagger.hilt.android.AndroidEntryPoint
import net.symevio.fooddiary.R
import net.symevio.fooddiary.adapter.SliderAdapter
import net.symevio.fooddiary.databinding.ActivityDetailBinding
import net.symevio.fooddiary.model.Post

@AndroidEntryPoint
class DetailActivity : Hilt_DetailActivity() {

    private lateinit var binding : ActivityDetailBinding
    /**
     * Assigned only when the "PostObj" extra is present; showMediaItems and the click listeners
     * run only inside that branch, so they never see it uninitialised.
     */
    private lateinit var post : Post
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupActionBar()

        if (intent.hasExtra("PostObj")){
            // If the extra is present but holds something other than a Post, this cast throws.
            post = intent.getSerializableExtra("PostObj") as Post
            // The delete icon is offered only when the signed-in user's uid equals the post's
            // publisher.
            if (post.publisher != FirebaseAuth.getInstance().uid){
                binding.deleteIv.visibility = View.GONE
            }
            else{
                binding.deleteIv.visibility = View.VISIBLE
            }



            showMediaItems()
            binding.apply {
                detailNameTv.text = post.name
                detailDescTv.text = post.description
                detailAddressTv.text = post.location
                // Turns the stored epoch-millisecond timestamp into text relative to now, such as
                // "3 hours ago".
                detailTimestampTv.text = DateUtils.getRelativeTimeSpanString(this@DetailActivity, post.timestamp)
                detailRatingBar.rating = post.rating.toFloat()

                showMapBtn.setOnClickListener {
                    // The extras carry the post's name, address and latitude/longitude under these
                    // keys.
                    val intent = Intent(this@DetailActivity, MapActivity::class.java)
                    intent.putExtra("name", post.name)
                    intent.putExtra("location", post.location)
                    intent.putExtra("latitude", post.latitude)
                    intent.putExtra("longitude", post.longitude)
                    startActivity(intent)
                }

                // Deletion happens only after the user confirms in this dialog; cancelling just
                // dismisses it.
                deleteIv.setOnClickListener {
                    AlertDialog.Builder(this@DetailActivity)
                        .setIcon(R.drawable.ic_delete)
                        .setTitle(getString(R.string.delete))
                        .setMessage(getString(R.string.are_you_sure))
                        .setPositiveButton(getString(R.string.yes)) { _, _ ->
                            deletePost(post)
                        }
                        .setNegativeButton(getString(R.string.cancel)){
                            dialog,_ ->
                            dialog.dismiss()
                        }
                        .show()
                }

            }
        }
    }

    private fun showMediaItems() {
        // With no media URLs, the slider is hidden and the placeholder image is shown instead.
        if (post.mediaUrlList.isEmpty()){
            binding.imageSlider.visibility = View.GONE
            binding.noImage.visibility = View.VISIBLE
        }
        else{
            binding.imageSlider.visibility = View.VISIBLE
            // The URL list is cast to ArrayList because that is the type this adapter's
            // constructor takes.
            val sliderAdapter = SliderAdapter(this, post.mediaUrlList as ArrayList<String>)
            binding.imageSlider.setSliderAdapter(sliderAdapter)

            binding.imageSlider.setIndicatorAnimation(IndicatorAnimationType.WORM) //set indicator animation by using IndicatorAnimationType. :WORM or THIN_WORM or COLOR or DROP or FILL or NONE or SCALE or SCALE_DOWN or SLIDE and SWAP!!
            binding.imageSlider.setSliderTransformAnimation(SliderAnimations.SIMPLETRANSFORMATION)
            binding.imageSlider.setAutoCycleDirection(2)
            binding.imageSlider.setIndicatorSelectedColor(Color.WHITE)
            binding.imageSlider.setIndicatorUnselectedColor(Color.GRAY)
            // Together with the next two calls, this makes the slider advance every 2 seconds
            // without user input.
            binding.imageSlider.setScrollTimeInSec(2) //set scroll delay in seconds
            binding.imageSlider.setAutoCycle(true)
            binding.imageSlider.startAutoCycle()
        }
    }

    /**
     * Fires the database removal and one storage delete per media URL without waiting for any of
     * them. The success toast and finish() follow at once, whatever the outcome of those tasks.
     */
    private fun deletePost(modelPost: Post) {
        //remove/delete from database
        Firebase.database.reference.child("Posts").child(modelPost.postId).removeValue()
        // delete from storage
        if (modelPost.mediaUrlList.isNotEmpty()){
            for (url in modelPost.mediaUrlList){
                Firebase.storage.getReferenceFromUrl(url).delete()
            }
        }
        Toast.makeText(this, getString(R.string.deleted_success), Toast.LENGTH_SHORT).show()
        finish()
    }

    private fun setupActionBar() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_black_color_back)
        }
        // The toolbar's back arrow finishes this activity rather than navigating to a parent
        // screen.
        binding.toolbar.setNavigationOnClickListener {
            finish()
        }
    }

}
