/*
 * Forwards a text or an int resource id to ToastUtils, which shows it as a toast.
 */
package com.zendeza.editor.utlis;

import com.hjq.toast.ToastUtils;

public class EToastUtils {

    public static void show(String text){
        ToastUtils.show(text);
    }

    public static void showRes(int id){
        ToastUtils.show(id);
    }
}
