/*
 * Lists phone contacts, each with an action button that depends on whether the contact already has
 * the app. Contacts marked installed get an in-use button that only shows a toast. Others get an
 * invite button that opens the system share sheet with the store text. setData swaps in a new list
 * and redraws everything, and creating rows needs a signed-in Firebase user.
 */
package net.symevio.fooddiary.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import net.symevio.fooddiary.R
import net.symevio.fooddiary.databinding.InviteItemBinding
import net.symevio.fooddiary.model.Contact

class InviteAdapter(val context: Context) : RecyclerView.Adapter<InviteAdapter.UserViewHolder>() {

    private var contactList: ArrayList<Contact> = arrayListOf()

    /**
     * Assigned in onCreateViewHolder, so it stays uninitialized until the first row is created.
     */
    private lateinit var firebaseUser: FirebaseUser

    inner class UserViewHolder(private val binding: InviteItemBinding)
        : RecyclerView.ViewHolder(binding.root) {

        fun bind(contact: Contact) {
            binding.inviteNameTv.text = contact.name
            binding.invitePhoneTv.text = contact.phone

            // Shows the face icon when the contact image cannot be loaded.
            binding.inviteProfileImage.load(contact.image){
                error(R.drawable.ic_face)
            }

            // Both branches set text, colour, icon and tint, so a recycled row never keeps the
            // other state's styling.
            if(contact.isInstalled) {
                binding.inviteStatusBtn.text = context.getString(R.string.in_use)
                binding.inviteStatusBtn.setTextColor(
                        ContextCompat.getColor(context,
                                R.color.colorAccent
                        )
                )
                binding.inviteStatusBtn.icon =
                        ContextCompat.getDrawable(context,
                                R.drawable.ic_square_black)
                binding.inviteStatusBtn.iconTint =
                        ContextCompat.getColorStateList(context,
                                R.color.colorAccent
                        )
            }

            else {
                binding.inviteStatusBtn.text = context.getString(R.string.invite)
                binding.inviteStatusBtn.setTextColor(
                        ContextCompat.getColor(context,
                                R.color.darkGreen
                        )
                )
                binding.inviteStatusBtn.icon =
                        ContextCompat.getDrawable(context,
                                R.drawable.ic_share)
                binding.inviteStatusBtn.iconTint =
                        ContextCompat.getColorStateList(context,
                                R.color.darkGreen
                        )
            }

            binding.inviteStatusBtn.setOnClickListener {
                // The action is chosen from the button text that bind just set, not from the
                // contact itself. If the invite and in_use strings were ever identical, every tap
                // would open the share sheet.
                if(binding.inviteStatusBtn.text == context.getString(R.string.invite)) {
                    shareIntent()
                }
                else {
                    Toast.makeText(context, context.getString(R.string.in_use), Toast.LENGTH_SHORT)
                            .show()
                }
            }

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
        // The !! throws NullPointerException when no user is signed in, so this adapter may only
        // be shown after sign-in.
        firebaseUser = FirebaseAuth.getInstance().currentUser!!
        val binding = InviteItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return UserViewHolder(binding)
    }

    override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
        val contact = contactList[position]
        holder.bind(contact)
    }

    override fun getItemCount(): Int {
        return contactList.size
    }

    fun setData(newList: ArrayList<Contact>) {
        // Keeps the caller's list itself rather than a copy, so later changes to that list appear
        // on the next redraw.
        contactList = newList
        notifyDataSetChanged()
    }

    /**
     * Builds a plain-text ACTION_SEND with the store description and wraps it in a chooser, so the
     * user picks the target app each time.
     */
    private fun shareIntent() {
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.putExtra(
            Intent.EXTRA_TEXT, context.getString(R.string.playstore_desc)
        )
        shareIntent.type = "text/plain"

        // Show the Sharesheet
        val sendIntent = Intent.createChooser(shareIntent, context.getString(R.string.share_via))
        context.startActivity(sendIntent)
    }
}
