/*
 * Shows a permission information screen that the confirm button and the toolbar arrow both simply
 * close, returning to whatever opened it.
 */
package net.symevio.fooddiary.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import net.symevio.fooddiary.R
import net.symevio.fooddiary.databinding.ActivityPermissionInfoBinding

class PermissionInfoActivity : AppCompatActivity() {
    private lateinit var binding: ActivityPermissionInfoBinding
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPermissionInfoBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupActionBar()

        binding.confirmButton.setOnClickListener { finish() }
    }

    private fun setupActionBar() {
        setSupportActionBar(binding.toolbar)

        // Skipped when no action bar is present, though setSupportActionBar has just installed the
        // toolbar.
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_black_color_back)
        }

        binding.run {
            toolbar.setNavigationOnClickListener { finish() }
        }
    }
}
