/*
 * Robolectric tests of the dashboard's bottom navigation and the home feed. The h1000dp qualifier
 * gives a tall screen with room to lay out every seeded row, so tests can read the RecyclerView's
 * children directly. Each test signs in, seeds Users, Follows and Posts, opens the dashboard
 * through dashboard(), and then checks fragments, toolbar titles, the saved token, back handling,
 * feed content, order and search. The listener test checks that database changes made after the
 * home view is gone no longer reach its views.
 */
package net.symevio.fooddiary.ui.home

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.ktx.messaging
import net.symevio.fooddiary.R
import net.symevio.fooddiary.app
import net.symevio.fooddiary.await
import net.symevio.fooddiary.db
import net.symevio.fooddiary.value
import net.symevio.fooddiary.idle
import net.symevio.fooddiary.model.Post
import net.symevio.fooddiary.nextStarted
import net.symevio.fooddiary.signIn
import net.symevio.fooddiary.ui.AddPostActivity
import net.symevio.fooddiary.ui.DashboardActivity
import net.symevio.fooddiary.ui.DetailActivity
import net.symevio.fooddiary.ui.followuser.FollowUserFragment
import net.symevio.fooddiary.ui.food.FoodFragmentTwo
import net.symevio.fooddiary.ui.myfood.MyRestaurantFragment
import net.symevio.fooddiary.ui.settings.SettingsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class HomeTest {

    /**
     * Idling after setup lets navigation and the first database callbacks settle before tests
     * inspect views.
     */
    private fun dashboard() = Robolectric.buildActivity(DashboardActivity::class.java,
        Intent(app, DashboardActivity::class.java)).setup().get().also { idle() }

    @Test
    fun dashboardNavigatesSavesTokenAndAsksBeforeExit() {
        signIn("me")
        db("Users/me").setValue(mapOf("uid" to "me", "name" to "Me"))
        val a = dashboard()
        val toolbar = a.findViewById<Toolbar>(R.id.toolbar)
        val nav = a.findViewById<BottomNavigationView>(R.id.nav_view)
        // Reads the primary navigation fragment of the nav host, which is the destination
        // currently shown.
        val shown = { a.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
            .childFragmentManager.primaryNavigationFragment!!.javaClass }
        assertEquals(HomeFragment::class.java, shown())
        assertEquals(a.getString(R.string.title_home), toolbar.title)
        // Each tab must show its fragment class and set the toolbar title to match.
        for ((item, type, title) in listOf(
            Triple(R.id.navigation_food, FoodFragmentTwo::class.java, R.string.title_food),
            Triple(R.id.navigation_follow_user, FollowUserFragment::class.java, R.string.title_follow_user),
            Triple(R.id.navigation_my_food, MyRestaurantFragment::class.java, R.string.title_my_food),
            Triple(R.id.navigation_settings, SettingsFragment::class.java, R.string.title_settings))) {
            nav.selectedItemId = item
            idle()
            assertEquals(type, shown())
            assertEquals(a.getString(title), toolbar.title)
        }
        // Opening the dashboard stores the messaging token under the user's record, and the name
        // check shows the write does not replace the rest of the record.
        assertEquals(Firebase.messaging.token.result, value("Users/me/token"))
        assertEquals("Me", value("Users/me/name"))

        // Back from another tab returns to home instead of finishing. Back on home asks first, and
        // only the positive button finishes.
        @Suppress("DEPRECATION") a.onBackPressed()
        idle()
        assertEquals(HomeFragment::class.java, shown())
        assertFalse(a.isFinishing)
        @Suppress("DEPRECATION") a.onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(a.isFinishing)
    }

    /**
     * After leaving home, later posts, renames and follows must not update its old views.
     */
    @Test
    fun homeStopsListeningWhenItsViewGoes() {
        signIn("me")
        // Names are stored in upper case, so the feed's name field can be matched to its
        // publisher.
        for (u in listOf("me", "ann", "bob")) db("Users/$u").setValue(mapOf("uid" to u, "name" to u.uppercase(), "image" to "x"))
        db("Posts/p1").setValue(mapOf("postId" to "p1", "publisher" to "me", "timestamp" to 1000, "name" to "Sushi Bar",
            "description" to "d", "location" to "l", "latitude" to 1.5, "longitude" to 2.5, "rating" to 4))
        val a = dashboard()
        db("Follows/me/following/ann").setValue(true)
        val rv = a.findViewById<RecyclerView>(R.id.post_rv)
        // Only the user's own post exists yet, so the feed holds one row named ME.
        assertTrue(await { rv.childCount == 1 && rv.getChildAt(0).findViewById<TextView>(R.id.post_name_tv).text == "ME" })
        val name = rv.getChildAt(0).findViewById<TextView>(R.id.post_name_tv)
        val empty = a.findViewById<View>(R.id.empty_text)
        // Switching to settings destroys the home view. Its listeners must be gone, or the removed
        // post would show the empty text and the rename would change the row to MIA.
        a.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_settings
        idle()
        db("Posts/p1").removeValue()
        db("Users/me/name").setValue("MIA")
        db("Follows/me/following/bob").setValue(true)
        idle()
        assertEquals(View.GONE, empty.visibility)
        assertEquals("ME", name.text.toString())
    }

    /**
     * The feed holds the user's own posts and those of followed users, newest first: ann 1000 and
     * me 3000 are shown as Sushi Bar then Pasta Place, and unfollowed bob's Taco Town is left out.
     */
    @Test
    fun homeShowsFollowedAndOwnPostsNewestFirstFiltersAndOpens() {
        signIn("me")
        for (u in listOf("me", "ann", "bob")) db("Users/$u").setValue(mapOf("uid" to u, "name" to u.uppercase(), "image" to "x"))
        db("Follows/me/following/ann").setValue(true)
        for ((id, by, at) in listOf(Triple("Pasta Place", "ann", 1000L), Triple("Sushi Bar", "me", 3000L),
            Triple("Taco Town", "bob", 2000L))) {
            db("Posts/p$at").setValue(mapOf("postId" to "p$at", "publisher" to by, "timestamp" to at, "name" to id,
                "description" to "d", "location" to "l", "latitude" to 1.5, "longitude" to 2.5, "rating" to 4,
                "media" to mapOf("m" to "file:///m$at")))
        }
        val a = dashboard()
        val rv = a.findViewById<RecyclerView>(R.id.post_rv)
        // Rows are sorted by their top edge, so the order compared is the on-screen order.
        val rows = { (0 until rv.childCount).map(rv::getChildAt).sortedBy { it.top } }
        val text = { id: Int -> rows().map { it.findViewById<TextView>(id).text.toString() } }
        assertTrue(await { text(R.id.post_name_tv) == listOf("ME", "ANN") })
        assertEquals(listOf("Sushi Bar", "Pasta Place"), text(R.id.post_title_tv))

        val search = a.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search).actionView as SearchView
        // Lower-case "Pas" in Pasta Place still matches, so the title filter ignores case.
        search.setQuery("PAS", false)
        assertTrue(await { text(R.id.post_title_tv) == listOf("Pasta Place") })
        rows()[0].performClick()
        val detail = nextStarted()!!
        assertEquals(DetailActivity::class.java.name, detail.component!!.className)
        // The clicked row passes its Post as PostObj, with the media map's values turned into a
        // list of urls.
        assertEquals(Post("p1000", "Pasta Place", "d", "ann", 1000, "l", 1.5, 2.5, 4, mutableListOf("file:///m1000")),
            detail.getSerializableExtra("PostObj"))
        search.setQuery("", false)
        // Clearing the query brings back both feed rows.
        assertTrue(await { rv.childCount == 2 })

        // The floating button opens the post editor.
        a.findViewById<android.view.View>(R.id.fab).performClick()
        assertEquals(AddPostActivity::class.java.name, nextStarted()!!.component!!.className)
    }
}
