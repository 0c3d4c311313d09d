/*
 * Shows the page at the url_policy string resource in an in-app WebView, under a toolbar whose
 * back arrow closes the screen.
 */
package net.symevio.fooddiary.ui

import android.os.Bundle
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import dagger.hilt.android.AndroidEntryPoint

import net.symevio.fooddiary.R
import net.symevio.fooddiary.databinding.ActivityPrivacyBinding

@AndroidEntryPoint
class PrivacyActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPrivacyBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPrivacyBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupActionBar()

        // A plain WebViewClient keeps links followed from the policy page inside this WebView
        // instead of handing them to another app.
        binding.webView.webViewClient = WebViewClient()
        binding.webView.loadUrl(getString(R.string.url_policy))
    }

    private fun setupActionBar(){
        setSupportActionBar(binding.toolbar)
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setHomeAsUpIndicator(R.drawable.ic_black_color_back)
        }

        // Finishing returns to whichever screen started this one.
        binding.toolbar.setNavigationOnClickListener {
            finish()
        }
    }
}
