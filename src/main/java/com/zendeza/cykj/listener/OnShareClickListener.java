package com.zendeza.cykj.listener;

/**
 * The targets of the share sheet (ShareDialog).
 */
public interface OnShareClickListener {
    /** WeChat chat. */
    void weixin();

    /** WeChat moments. */
    void pengyou();

    /** Copy the link. */
    void copy();

    void qq();

    /** QQ zone. */
    void zone();
}
