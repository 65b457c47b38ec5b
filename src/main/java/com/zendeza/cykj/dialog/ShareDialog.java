/*
 * A share-target picker in which each of five buttons dismisses the sheet and then calls the
 * matching OnShareClickListener method. The close button only dismisses. The ids map to methods as
 * pengyou to pengyou(), weixin to weixin(), qq to qq(), kj to zone() and url to copy().
 */
package com.zendeza.cykj.dialog;

import android.app.Activity;
import android.view.View;

import com.zendeza.cykj.R;
import com.zendeza.cykj.listener.OnShareClickListener;

public class ShareDialog extends BaseDialog{
    /**
     * Unlike ListDialog's listener, this one is used without a null check, so a share dialog must
     * be built with a non-null listener.
     */
    OnShareClickListener listener;
    public ShareDialog(Activity context,OnShareClickListener listener) {
        super(context);
        this.listener=listener;
    }

    @Override
    protected void initView() {
        findViewById(R.id.pengyou).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In every handler, dismiss() runs before the listener call. The sheet is
                // therefore already closing when the share action starts.
                dismiss();
                listener.pengyou();
            }
        });

        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        findViewById(R.id.weixin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.weixin();
            }
        });

        findViewById(R.id.qq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.qq();
            }
        });

        findViewById(R.id.kj).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The kj button maps to zone(), not to a method named after its id.
                listener.zone();
            }
        });

        findViewById(R.id.url).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.copy();
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.share_url;
    }
}
