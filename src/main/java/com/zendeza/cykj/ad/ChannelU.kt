/*
 * Maps a channel name to a fixed integer channel id by exact, case-sensitive string match, so any
 * unmatched name such as "Xiaomi" yields 999.
 */
package com.zendeza.cykj.ad

object ChannelU {
    fun getChannelId(str: String): Int {
        if(str.equals("xiaomi")){
            return 10
        } else if(str.equals("huawei")){
            return 8
        } else if(str.equals("tengxun")){
            return 9
        } else if(str.equals("vivo")){
            return 7
        } else if(str.equals("oppo")){
            return 6
        } else if(str.equals("samsung")){
            return 13
        }else{
            return 999
        }
    }

}
