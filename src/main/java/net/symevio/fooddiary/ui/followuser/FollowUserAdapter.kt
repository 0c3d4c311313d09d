/*
 * Binds a list of users to rows showing name, phone and photo, each with a follow toggle and a tap
 * that opens that user's profile. Follow state lives under Follows in two places:
 * following/<target> under the current user and followers/<current> under the target. Each toggle
 * writes or removes both entries. Each bound row attaches a live listener to the current user's
 * following map to restyle its button, and keeps a function that detaches it. Rebinding or
 * recycling the row calls that function first, so a row holds at most one such listener at a time.
 */
package net.symevio.fooddiary.ui.followuser

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import coil.load

import com.google.android.material.button.MaterialButton
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase

import java.util.ArrayList

import net.symevio.fooddiary.R
import net.symevio.fooddiary.databinding.FindUserItemBinding
import net.symevio.fooddiary.model.UserObj
import net.symevio.fooddiary.ui.UserProfileActivity

class FollowUserAdapter(val context: Context, private val userList: ArrayList<UserObj>)
    : RecyclerView.Adapter<FollowUserAdapter.UserViewHolder>(){

    /**
     * This is set in onCreateViewHolder, which runs before any bind of that holder, so bind, the
     * click handler and the listener can read it. The !! there throws if no user is signed in.
     */
    private lateinit var firebaseUser: FirebaseUser

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
            firebaseUser = FirebaseAuth.getInstance().currentUser!!
            val binding = FindUserItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return UserViewHolder(binding)
    }

    override fun onViewRecycled(holder: UserViewHolder) {
        // A recycled row stops listening, so rows that are off screen stop restyling their
        // buttons.
        holder.removeFollowListener()
    }

    override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
        holder.bind(userList[position])
    }

    override fun getItemCount() = userList.size

    inner class UserViewHolder(private val binding: FindUserItemBinding): RecyclerView.ViewHolder(binding.root){

        /** Removes the listener that the last bind attached to this row's button. */
        var removeFollowListener: () -> Unit = {}

        fun bind(userObj: UserObj) {
            binding.findNameTv.text = userObj.name
            binding.findPhoneTv.text = userObj.phone

            // Coil shows ic_face when the image cannot be loaded.
            binding.findProfileImage.load(userObj.image) {
                error(R.drawable.ic_face)
            }
            val targetId = userObj.uid

            // This detaches the listener left by the user this row showed before. Without it, a
            // reused row would also keep restyling its button from the previous user's listener.
            removeFollowListener()
            removeFollowListener = isFollowing(targetId, binding.followBtn)

            // The branch is chosen from the button's current label, which the listener keeps in
            // step with the database instead of a local flag.
            binding.followBtn.setOnClickListener {
                if (binding.followBtn.text.toString() == "Follow") {
                    // Both directions are written so the current user's following list and the
                    // target's followers list stay mirrored.
                    Firebase.database.reference.child("Follows")
                        .child(firebaseUser.uid)
                        .child("following").child(userObj.uid)
                        .setValue(true)
                    Firebase.database.reference.child("Follows")
                        .child(userObj.uid)
                        .child("followers").child(firebaseUser.uid)
                        .setValue(true)
                    Toast.makeText(context, context.getString(R.string.following_toast), Toast.LENGTH_SHORT).show()
                }else{
                    Firebase.database.reference.child("Follows")
                        .child(firebaseUser.uid)
                        .child("following").child(userObj.uid)
                        .removeValue()
                    Firebase.database.reference.child("Follows")
                        .child(userObj.uid)
                        .child("followers").child(firebaseUser.uid)
                        .removeValue()
                    Toast.makeText(context, context.getString(R.string.unfollow_toast), Toast.LENGTH_SHORT).show()
                }
            }

            itemView.setOnClickListener {
                val iTo = Intent(itemView.context, UserProfileActivity::class.java)
                // The profile screen receives the target's id under the key uid.
                iTo.putExtra("uid", userObj.uid)
                itemView.context.startActivity(iTo)
            }

        }

        /**
         * Listens to the current user's entire following map until the returned function removes
         * the listener, so any change there restyles this button.
         */
        private fun isFollowing(userId: String, followBtn: MaterialButton): () -> Unit {
            val reference = Firebase.database.reference.child("Follows")
                .child(firebaseUser.uid)
                .child("following")
            // addValueEventListener returns the listener it was given, which the returned closure
            // needs in order to remove exactly this one.
            val listener = reference.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    // For example, if following holds keys a and b, a row bound to b gets the
                    // accent Following style and a row bound to c gets the green Follow style.
                    if (snapshot.child(userId).exists()) {
                        followBtn.text = context.getString(R.string.following)
                        followBtn.setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
                        followBtn.icon = ContextCompat.getDrawable(context, R.drawable.ic_check_24)
                        followBtn.iconTint = ContextCompat.getColorStateList(context, R.color.colorAccent)
                    } else {
                        followBtn.text = context.getString(R.string.follow)
                        followBtn.setTextColor(ContextCompat.getColor(context, R.color.darkGreen))
                        followBtn.icon = ContextCompat.getDrawable(context, R.drawable.ic_add)
                        followBtn.iconTint = ContextCompat.getColorStateList(context, R.color.darkGreen)
                    }
                }

                override fun onCancelled(error: DatabaseError) {
                }

            })
            return { reference.removeEventListener(listener) }
        }
    }

}
