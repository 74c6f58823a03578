/*
 * Shows the registration form and mirrors it into RegisterViewModel. Each text field pushes its
 * contents on every change, and the buttons call the model's actions. A single collector of
 * uiState paints the screen. It sets the shown code, the typed code and the register button's
 * enabled state, shows an error toast, and on success opens MainActivity in a new task. The
 * factory gives the model the application context rather than this activity.
 */
package com.belvetec.ang.ui

import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.belvetec.ang.R
import com.belvetec.ang.data.preferences.PreferencesManager
import com.belvetec.ang.data.repository.VpnRepository
import com.belvetec.ang.databinding.ActivityRegisterBinding
import com.belvetec.ang.viewmodel.RegisterViewModel
import kotlinx.coroutines.launch

class RegisterActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityRegisterBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // ViewModelProvider keeps one RegisterViewModel per activity scope. On rotation the
        // factory is not run again, and the form state survives.
        val factory = viewModelFactory {
            initializer { RegisterViewModel(VpnRepository(PreferencesManager(applicationContext)), applicationContext) }
        }
        val viewModel = ViewModelProvider(this, factory)[RegisterViewModel::class.java]
        val tvCode = findViewById<TextView>(R.id.tv_verification_code)!!
        val etCode = findViewById<EditText>(R.id.et_verification_code)!!

        binding.etUsername.doAfterTextChanged { viewModel.updateUsername(it.toString()) }
        binding.etPassword.doAfterTextChanged { viewModel.updatePassword(it.toString()) }
        binding.etConfirmPassword.doAfterTextChanged { viewModel.updateConfirmPassword(it.toString()) }
        etCode.doAfterTextChanged { viewModel.updateVerificationCode(it.toString()) }
        tvCode.setOnClickListener { viewModel.generateVerificationCode() }
        binding.btnRegister.setOnClickListener { viewModel.register() }
        binding.btnBack.setOnClickListener { finish() }
        binding.tvLogin.setOnClickListener { finish() }

        // The collector lives as long as the lifecycle scope, which is cancelled when the activity
        // is destroyed.
        lifecycleScope.launch {
            viewModel.uiState.collect { state ->
                tvCode.text = state.displayedVerificationCode
                // A new code clears the typed one.
                if (etCode.text.toString() != state.verificationCode) etCode.setText(state.verificationCode)
                // The button is disabled while a request is loading, so one tap gives one
                // registration.
                binding.btnRegister.isEnabled = !state.isLoading
                state.errorMessage?.let {
                    Toast.makeText(this@RegisterActivity, it, Toast.LENGTH_LONG).show()
                    // Clearing the error after the toast removes it from state, so the next
                    // emission does not show it again.
                    viewModel.clearError()
                }
                if (state.isRegisterSuccessful) {
                    // The flag is reset first, so a later emission does not act on the same
                    // success a second time.
                    viewModel.resetRegisterSuccess()
                    startActivity(Intent(this@RegisterActivity, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                    finish()
                }
            }
        }
    }
}
