/*
 * Checks input strings against regular expressions and verifies bank card numbers by their Luhn
 * check digit. Each is-function calls Pattern.matches, which must match the whole string, so
 * patterns without ^ and $ are still anchored. checkBankCard splits off the last digit and
 * compares it with the digit that getBankCardCheckCode computes for the rest.
 */
package com.callemex.ccyui.utli

import java.util.regex.Pattern

object ZhengZe {
    //登录账号正则表达式
    val REGEX_USERNAME = "^[a-zA-Z]\\w{5,17}$"//匹配由数字、26个英文字母或者下划线组成的字符串
    /**
     * The lookahead rejects strings made only of digits: "123456" fails, while "abc123" and
     * "abcdef" pass.
     */
    val REGEX_PASSWORD = "^(?!\\d+\$)[\\da-zA-Z]{6,25}$" //最少6位最多25位即能匹配字母又能匹配数字
    val REGEX_PAY_PASSWORD = "^[0-9]{6}$"//6位支付密码验证

    /**
     * 中国移动：China Mobile
     */
    private val REGEX_CHINA_MOBILE = "1(3[4-9]|4[7]|5[012789]|8[278])\\d{8}"

    /**
     * 中国联通：China Unicom
     */
    private val REGEX_CHINA_UNICOM = "1(3[0-2]|5[56]|8[56])\\d{8}";

    /**
     * 中国电信：China Telecom
     */
    private val REGEX_CHINA_TELECOM = "(?!00|015|013)(0\\d{9,11})|(1(33|53|80|89)\\d{8})";

    /* 手机号码的正则表达式：以1开头，第二位为3到9，共11位 */
    private val REGEX_PHONE_NUMBER = "^[1][3,4,5,7,6,8,9][0-9]{9}\$"

    /* 邮箱验证：邮箱前缀@域名 */
    val REGEX_EMAIL = "^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}\$"

    /**
     * 汉字：Chinese character
     */
    val REGEX_CHINESE = "^[\u4E00-\u9FA5]{0,}$"

    /**
     * 身份证号码：ID card number
     *
     * 15位或18位数字，18位的末位可以是X或x。
     */
    val REGEX_ID_CARD =
        "(^\\d{15}\$)|(^\\d{18}\$)|(^\\d{17}(\\d|X|x)\$)"

    /**
     * URL
     */
    val REGEX_URL = "http(s)?://([\\w-]+\\.)+[\\w-]+(/[\\w- ./?%&=]*)?"

    /**
     * IP地址
     */
    val REGEX_IP_ADDR = "((25[0-5]|2[0-4]\\d|[0-1]\\d{2}|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|[0-1]\\d{2}|[1-9]?\\d)"

    fun isUsername(username: String) = Pattern.matches(REGEX_USERNAME, username)

    fun isPassword(password: String) = Pattern.matches(REGEX_PASSWORD, password)

    fun isPayPassword(password: String) = Pattern.matches(REGEX_PAY_PASSWORD, password)

    fun isMobile(mobile: String) = Pattern.matches(REGEX_PHONE_NUMBER, mobile)

    // 判断字符长度，非ASCII字符按2计
    fun getStrLength(mobile: String): Int {
        var valueLength = 0
        for (c in mobile) {
            // Characters above U+0080 count as 2, so "ab中" gives 4.
            if (c > '\u0080') {
                valueLength += 2
            } else {
                valueLength += 1
            }
        }
        return valueLength
    }

    fun isEmail(email: String) = Pattern.matches(REGEX_EMAIL, email)

    fun isChinese(chinese: String) = Pattern.matches(REGEX_CHINESE, chinese)

    fun isIDCard(idCard: String) = Pattern.matches(REGEX_ID_CARD, idCard)

    fun isUrl(url: String) = Pattern.matches(REGEX_URL, url)

    fun isIPAddr(ipAddr: String) = Pattern.matches(REGEX_IP_ADDR, ipAddr)

    fun checkBankCard(cardId: String): Boolean {
        // This check is needed before substring, because an empty string would give an end index
        // of -1.
        if (cardId == "") return false
        val id = cardId.substring(0, cardId.length - 1)
        val code = getBankCardCheckCode(id)
        // Example: "79927398713" gives the body "7992739871" and the last digit '3', which equals
        // the computed code, so the result is true.
        if (code != 'N' && cardId[cardId.length - 1] == code) return true
        return false
    }

    fun getBankCardCheckCode(nonCheckCodeCardId: String?): Char {
        if (nonCheckCodeCardId
            == null || nonCheckCodeCardId.trim { it <= ' ' }.length == 0 || !nonCheckCodeCardId.matches(
                "\\d+".toRegex()
            )
        ) {
            //如果传的不是数字返回N
            return 'N'
        }
        val chs =
            nonCheckCodeCardId.trim { it <= ' ' }.toCharArray()
        var luhmSum = 0
        var i = chs.size - 1
        var j = 0
        while (i >= 0) {
            var k = chs[i] - '0'
            // j counts from the body's rightmost digit, so that digit and every second one to its
            // left are doubled.
            if (j % 2 == 0) {
                k *= 2
                // Adds the two digits of a doubled value: 8 doubled is 16, which gives 7.
                k = k / 10 + k % 10
            }
            luhmSum += k
            i--
            j++
        }
        // For "7992739871" the sum is 67, so 10 - 7 + 0x30 gives '3'; a sum ending in 0 yields '0'
        // rather than 10.
        return if (luhmSum % 10 == 0) '0' else (10 - luhmSum % 10 + 0x30).toChar()
    }

}
