@file:JvmName("RegisterViewModelKt")

package com.belvetec.ang.viewmodel

/**
 * 生成5位数字验证码
 */
internal fun generateRandomCode(): String {
    // The range is inclusive, so the code is always exactly five digits with no leading zero.
    return (10000..99999).random().toString()
}
