/*
 * A tip dialog with a title, a content text and two buttons. By default, go dismisses the dialog
 * and finishes the owning Activity, while close only dismisses. The setters act on views looked up
 * in onCreate, so they work only once the dialog has been created, for example after show();
 * earlier calls find null fields.
 */
package com.zendeza.cykj.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendeza.cykj.R;
import com.zendeza.editor.MainToken;

public class VideoTipDialog extends Dialog {
    Activity context;
    TextView title,content;
    public VideoTipDialog(Activity context) {
        super(context, R.style.MyDialog);
        this.context=context;
    }
    TextView go,close;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_video_tip);
        LinearLayout ll_all=findViewById(R.id.all);
        go=findViewById(R.id.go);
        close=findViewById(R.id.close);
        content=findViewById(R.id.content);
        // title, content, go and close stay null until this point, so every setter below depends
        // on onCreate having run.
        title=findViewById(R.id.title);
        ll_all.getLayoutParams().width= MainToken.INSTANCE.getWidth();
        ll_all.getLayoutParams().height= MainToken.INSTANCE.getHeight();

        findViewById(R.id.go).setOnClickListener(v -> {
            dismiss();
            context.finish();
        });

        findViewById(R.id.close).setOnClickListener(v -> {
            dismiss();
        });
    }

    public void setContext(String text){
        content.setText(text);
    }

    /**
     * The text is parsed as HTML, so markup such as bold tags is rendered rather than shown
     * literally.
     */
    public void setContextHtml(String text){
        content.setText(Html.fromHtml(text));
    }

    /**
     * This overload takes a String and sets the layout's title TextView. Calls passing a
     * CharSequence or a resource id still go to Dialog's own setTitle.
     */
    public void setTitle(String text){
        title.setText(text);
    }

    /**
     * The new listener replaces the default one, so the dialog is neither dismissed nor the
     * Activity finished unless the new listener does that itself.
     */
    public void setGoClick(View.OnClickListener go) {
        this.go.setOnClickListener(go);
    }
    public void setGoClick(String text, View.OnClickListener go) {
        this.go.setText(text);
        this.go.setOnClickListener(go);
    }

    public void setColseClick(View.OnClickListener close) {
        this.close.setOnClickListener(close);
    }
    public void setColseClick(String text,View.OnClickListener close) {
        this.close.setText(text);
        this.close.setOnClickListener(close);
    }
}
