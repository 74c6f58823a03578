/*
 * Drives the registration screen by keeping one RegisterUiState in a StateFlow, which each update
 * method replaces with a modified copy. register() checks the form locally in a fixed order and
 * stops at the first failure with a localized message. Only when every check passes does it set
 * isLoading and call the repository inside viewModelScope. The outcome is mapped onto errorMessage
 * or isRegisterSuccessful, and clearError and resetRegisterSuccess clear those flags again. The
 * displayed code is generated and compared on the device, and the typed code is also passed to the
 * repository.
 */
package com.belvetec.ang.viewmodel

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.belvetec.ang.R
import com.belvetec.ang.data.repository.VpnRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class RegisterViewModel(
    private val repository: VpnRepository,
    private val context: Context
) : ViewModel() {

    /**
     * Every mutation replaces the whole state through copy(), so collectors of uiState receive
     * each change as a new value.
     */
    private val _uiState = MutableStateFlow(RegisterUiState())
    val uiState: StateFlow<RegisterUiState> = _uiState.asStateFlow()

    fun updateUsername(username: String) {
        _uiState.value = _uiState.value.copy(username = username)
    }

    /**
     * 更新验证码（用户输入的验证码）
     */
    fun updateVerificationCode(verificationCode: String) {
        _uiState.value = _uiState.value.copy(verificationCode = verificationCode)
    }

    fun updatePassword(password: String) {
        _uiState.value = _uiState.value.copy(password = password)
    }

    fun updateConfirmPassword(confirmPassword: String) {
        _uiState.value = _uiState.value.copy(confirmPassword = confirmPassword)
    }

    /**
     * 生成新的验证码并显示
     */
    fun generateVerificationCode() {
        // The typed code is cleared together with the refresh, so an old entry cannot be compared
        // against the new code.
        val newCode = generateRandomCode()
        _uiState.value = _uiState.value.copy(
            verificationCode = "", // 清空用户输入
            displayedVerificationCode = newCode // 生成新的显示验证码
        )
    }

    fun register() {
        // The state is read once here, and every later write in this call, including those in the
        // coroutine, is built from this snapshot.
        val currentState = _uiState.value
        
        // 验证输入
        if (currentState.username.isBlank()) {
            _uiState.value = currentState.copy(errorMessage = context.getString(R.string.register_error_username_required))
            return
        }
        
        if (currentState.password.isBlank()) {
            _uiState.value = currentState.copy(errorMessage = context.getString(R.string.register_error_password_required))
            return
        }
        
        // Length counts characters, so a 6-character password passes and a 5-character one fails;
        // a password of only spaces was already rejected by isBlank.
        if (currentState.password.length < 6) {
            _uiState.value = currentState.copy(errorMessage = context.getString(R.string.register_error_password_length))
            return
        }

        // 验证密码确认（必须输入）
        if (currentState.password != currentState.confirmPassword) {
            _uiState.value = currentState.copy(errorMessage = context.getString(R.string.register_error_password_mismatch))
            return
        }
        
        // 验证码验证（必须输入）
        if (currentState.verificationCode.isBlank()) {
            _uiState.value = currentState.copy(errorMessage = context.getString(R.string.register_error_code_required))
            return
        }
        
        // This is an exact string match with no trimming, so " 12345" fails against a displayed
        // "12345".
        if (currentState.verificationCode != currentState.displayedVerificationCode) {
            _uiState.value = currentState.copy(errorMessage = context.getString(R.string.register_error_code_incorrect))
            return
        }

        // The earlier error message is cleared while the request runs, so the screen shows only
        // the loading state.
        _uiState.value = currentState.copy(isLoading = true, errorMessage = null)

        viewModelScope.launch {
            try {
                // The result is written onto currentState, so fields edited while loading are
                // replaced by the submitted values when the call completes.
                val result = repository.register(currentState.username, currentState.password, currentState.verificationCode, context)
                
                // A call that succeeds can still carry response.success set to false, and then the
                // server's message is shown as the error.
                result.fold(
                    onSuccess = { response ->
                        if (response.success) {
                            _uiState.value = currentState.copy(
                                isLoading = false,
                                errorMessage = null,
                                isRegisterSuccessful = true
                            )
                        } else {
                            _uiState.value = currentState.copy(
                                isLoading = false,
                                errorMessage = response.message
                            )
                        }
                    },
                    onFailure = { error ->
                        val errorMessage = error.message ?: context.getString(R.string.register_error_network)
                        _uiState.value = currentState.copy(
                            isLoading = false,
                            errorMessage = errorMessage
                        )
                    }
                )
            } catch (e: Exception) {
                // A thrown exception, as opposed to a failed Result, gets the generic template
                // filled with the exception message, or with an empty argument when that message
                // is null.
                _uiState.value = currentState.copy(
                    isLoading = false,
                    errorMessage = context.getString(R.string.register_error_generic, e.message ?: "")
                )
            }
        }
    }

    /**
     * This clears only the error and leaves the form fields and the displayed code as they are.
     */
    fun clearError() {
        _uiState.value = _uiState.value.copy(errorMessage = null)
    }

    /**
     * This resets only the success flag, so a new success can be observed after a later register()
     * call.
     */
    fun resetRegisterSuccess() {
        _uiState.value = _uiState.value.copy(isRegisterSuccessful = false)
    }
}

/**
 * 生成5位数字验证码
 */
internal fun generateRandomCode(): String {
    // The range is inclusive at both ends, so the result always has exactly five digits and never
    // starts with zero, from 10000 to 99999.
    return (10000..99999).random().toString()
}
