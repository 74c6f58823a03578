/*
 * Serves as the sign-in screen. On create it checks the stored login, and if that login is still
 * valid it goes straight to MainActivity without inflating a layout. Otherwise the login button
 * runs VpnRepository.login in the activity's lifecycle scope. On success it records the username
 * with BillingManager and opens MainActivity. On failure it shows the reply's message, or the
 * exception's message when the call failed. openMain finishes this activity, so Back does not lead
 * to the login form.
 */
package com.belvetec.ang.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.belvetec.ang.R
import com.belvetec.ang.billing.BillingManager
import com.belvetec.ang.data.preferences.PreferencesManager
import com.belvetec.ang.data.repository.VpnRepository
import com.belvetec.ang.databinding.ActivityLoginBinding
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class LoginActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLoginBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val preferencesManager = PreferencesManager(this)
        // A login younger than 24 h skips this screen.
        val loggedIn = runBlocking { preferencesManager.isLoggedIn.first() && !preferencesManager.isLoginExpired.first() }
        if (loggedIn) {
            openMain()
            // Returning here skips the layout, so binding stays unset on this path and no code
            // below may use it.
            return
        }
        val repository = VpnRepository(preferencesManager)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnLogin.setOnClickListener {
            // The username is trimmed but the password is passed as typed, so spaces in the
            // password count.
            val username = binding.etUsername.text.toString().trim()
            // The button stays disabled until the login call returns, so a second tap cannot start
            // a parallel login.
            binding.btnLogin.isEnabled = false
            lifecycleScope.launch {
                val result = repository.login(username, binding.etPassword.text.toString(), this@LoginActivity)
                binding.btnLogin.isEnabled = true
                val response = result.getOrNull()
                if (response?.success == true) {
                    BillingManager.setUsername(username)
                    openMain()
                } else {
                    val message = response?.message ?: result.exceptionOrNull()?.message
                    Toast.makeText(this@LoginActivity, message, Toast.LENGTH_LONG).show()
                }
            }
        }
        binding.tvRegister.setOnClickListener {
            startActivity(Intent(this, RegisterActivity::class.java))
        }
        binding.btnPrivacyPolicy.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_policy_url))))
        }
    }

    private fun openMain() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
