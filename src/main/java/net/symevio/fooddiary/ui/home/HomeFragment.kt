/*
 * Shows a feed of posts by the users the signed-in user follows, plus their own, read from the
 * Firebase Realtime Database. onCreateView starts checkFollowing, which listens to the user's
 * following list. Each change to that list rebuilds followingList and calls readPosts, which swaps
 * the Posts listener and filters its snapshot into postList for PostAdapter. Both listeners are
 * kept in fields so that onDestroyView can remove them. The fragment also asks for notification
 * permission through EasyPermissions and sends a permanently denied request to the app settings
 * screen, while the menu's search box filters the adapter.
 */
package net.symevio.fooddiary.ui.home

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.vmadalin.easypermissions.EasyPermissions
import dagger.hilt.android.AndroidEntryPoint
import net.symevio.fooddiary.R
import net.symevio.fooddiary.databinding.FragmentHomeBinding
import net.symevio.fooddiary.model.Post
import net.symevio.fooddiary.ui.AddPostActivity
import net.symevio.fooddiary.util.Constants
import net.symevio.fooddiary.util.Permissions

@AndroidEntryPoint
class HomeFragment : Fragment(R.layout.fragment_home), EasyPermissions.PermissionCallbacks {


    private lateinit var binding: FragmentHomeBinding

    private lateinit var mAdapter: PostAdapter
    private lateinit var linearLayoutManager: LinearLayoutManager

    /**
     * Holds the current Posts listener so readPosts can replace it and onDestroyView can remove
     * it; it is null before the first following snapshot arrives.
     */
    private var databaseListener: ValueEventListener? = null
    private var followingListener: ValueEventListener? = null

    private val mAuth = Firebase.auth

    /**
     * Reused for every snapshot and cleared at the start of each one, so it only ever holds the
     * latest result.
     */
    private val postList = ArrayList<Post>()
    private val followingList = ArrayList<String>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentHomeBinding.inflate(inflater, container, false)
        linearLayoutManager = LinearLayoutManager(requireContext())
        mAdapter = PostAdapter(requireContext())
        binding.fab.setOnClickListener {
            startActivity(Intent(requireContext(), AddPostActivity::class.java))
        }
        Constants.hideKeyboard(requireActivity())
        // Without this call onCreateOptionsMenu would not run and the search box would not appear.
        setHasOptionsMenu(true)
        getNotificationPermission()
        checkFollowing()
        return binding.root
    }

    /**
     * Requires a signed-in user, because uid!! throws otherwise. The listener stays registered while
     * the view lives, so every change to the following list rebuilds followingList and reruns
     * readPosts.
     */
    private fun checkFollowing() {
        binding.pB.visibility = View.VISIBLE
        val ref = Firebase.database.reference
            .child("Follows")
            .child(mAuth.uid!!)
            .child("following")

        // addValueEventListener returns the listener it was given, which is stored here so it can
        // be removed later.
        followingListener = ref.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                followingList.clear()
                for (id in snapshot.children) {
                    followingList.add(id.key.toString())
                }
                // The user's own uid is always appended, so their own posts appear and the list is
                // never empty, even when they follow no one.
                followingList.add(mAuth.uid.toString())
                Log.d("tag", "checkFollowing: $followingList")
                readPosts(followingList)
            }

            override fun onCancelled(error: DatabaseError) {
                Log.d("tag", "onCancelled: ${error.message}")
            }
        })
    }

    private fun readPosts(followList: List<String>) {
        val postRefer = Firebase.database.reference.child("Posts")
        val query = postRefer.orderByChild("timestamp")
        // The listener for the previous following list is replaced, not added to.
        databaseListener?.let { query.removeEventListener(it) }
        databaseListener = query.addValueEventListener(object : ValueEventListener{
            override fun onDataChange(snapshot: DataSnapshot) {
                // The spinner shown in checkFollowing is hidden only once post data or an error
                // arrives.
                binding.pB.visibility = View.GONE
                postList.clear()
                for (snap in snapshot.children){
                    // A post is kept when its publisher equals any id in followList; the
                    // comparison of the stored value with a String only matches when the publisher
                    // is stored as text.
                    for (publisher in followList){
                        if (snap.child("publisher").value == publisher) {
                            // Every matching post needs numeric timestamp, latitude, longitude and
                            // rating children, because a missing child becomes the text "null" and
                            // the conversion throws.
                            val post = Post(
                                snap.key.toString(),
                                snap.child("name").value.toString(),
                                snap.child("description").value.toString(),
                                snap.child("publisher").value.toString(),
                                snap.child("timestamp").value.toString().toLong(),
                                snap.child("location").value.toString(),
                                snap.child("latitude").value.toString().toDouble(),
                                snap.child("longitude").value.toString().toDouble(),
                                snap.child("rating").value.toString().toLong(),
                                getMediaList(snap.child("media"))
                            )
                            postList.add(post)
                            Log.d("tag", "post1: $post\n")
                        }
                    }
                }
                // The adapter and layout manager are set again on every data change, which hands
                // over the whole rebuilt list each time.
                mAdapter.addList(postList)
                binding.postRv.apply {
                    layoutManager = linearLayoutManager.apply {
                        // The query returns posts in ascending timestamp order, and the reversed
                        // layout puts the last item at the top. For example, timestamps 100, 200
                        // and 300 are displayed with 300 first.
                        reverseLayout = true
                        stackFromEnd = true
                    }
                    adapter = mAdapter
                }
                // Switches between the list and the empty text, so a user whose followed accounts
                // have no posts sees the message instead of a blank list.
                if (postList.size > 0) {
                    binding.postRv.visibility = View.VISIBLE
                    binding.emptyText.visibility = View.GONE
                } else {
                    binding.postRv.visibility = View.GONE
                    binding.emptyText.visibility = View.VISIBLE
                }
            }

            override fun onCancelled(error: DatabaseError) {
                print(error.message)
                binding.pB.visibility = View.GONE
            }

        })
    }

    private fun getMediaList(mediaSnap: DataSnapshot): MutableList<String> {
        // Builds a list of the values of the media children in snapshot order; a post with no
        // media children gets an empty list.
        val mediaList = ArrayList<String>()
        for (url in mediaSnap.children) {
            mediaList.add(url.value.toString())
        }
        return mediaList
    }

    private fun getNotificationPermission() {
        if (Permissions.hasNotificationPermission(requireContext())) {
            Log.d("tag", "Notification Permission is granted!")
        } else Permissions.requestNotificationPermission(this)
    }

    @Deprecated("Deprecated in Java")
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.post_menu, menu)
        val menuItem = menu.findItem(R.id.action_search)
        val searchView = menuItem.actionView as SearchView
        searchView.queryHint = getString(R.string.enter_title)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // Every keystroke filters the adapter, and returning false leaves the SearchView's
                // own handling in place.
                mAdapter.filter(newText.toString())
                return false
            }
        })
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The listeners end with the view they fill; onCreateView adds them again. Taking the
        // adapter off recycles the rows, which removes their publisher listeners.
        followingListener?.let {
            // A new reference to the same path is built here, and Firebase removes a listener that
            // was registered on an equal path or query.
            Firebase.database.reference.child("Follows").child(mAuth.uid.toString()).child("following")
                .removeEventListener(it)
        }
        databaseListener?.let {
            Firebase.database.reference.child("Posts").orderByChild("timestamp").removeEventListener(it)
        }
        binding.postRv.adapter = null
        // followingListener is not cleared here; the next onCreateView overwrites it with a new
        // listener.
        if (databaseListener != null)
            databaseListener = null
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Passes the result on to EasyPermissions, which then calls onPermissionsGranted or
        // onPermissionsDenied on this fragment.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        Log.d("tag", "Notification Permission is granted!")
    }

    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        // When the user chose not to be asked again, the system dialog will not appear, so the
        // user is sent to the settings screen instead; otherwise the request is made again.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            showSettingsDialog()
        } else Permissions.requestNotificationPermission(this)
    }

    private fun showSettingsDialog() {
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle(getString(R.string.need_permissions))
        builder.setMessage(getString(R.string.notifications_permission_desc))
        builder.setPositiveButton(getString(R.string.goto_settings)) { dialog, which ->
            openSettings()
        }
        builder.setNegativeButton(getString(R.string.cancel)) { dialog, which ->
            dialog.dismiss()
        }
        builder.show()
    }

    private fun openSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts("package", requireContext().packageName, null)
        intent.data = uri
        // The catch keeps the fragment running when no activity on the device can open the app
        // details settings screen.
        try {
            startActivityForResult(intent, 101)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }
}
