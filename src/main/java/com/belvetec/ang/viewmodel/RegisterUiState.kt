/*
 * Holds the registration form's fields, loading and error flags, and a locally generated code the
 * user must retype.
 */
package com.belvetec.ang.viewmodel

data class RegisterUiState(
    val username: String = "",
    val password: String = "",
    val confirmPassword: String = "",
    val verificationCode: String = "",
    val displayedVerificationCode: String = generateRandomCode(), // 显示用的验证码
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val isRegisterSuccessful: Boolean = false
)
