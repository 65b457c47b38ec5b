/*
 * Shows a non-cyclic wheel picker over a list of strings and reports the chosen index to an
 * OnItemListener when OK is pressed. The wheel starts at the index read from MainToken.getSex(),
 * the changing listener keeps currentItem in step with scrolling, and the OK handler passes that
 * value on before dismissing, while the close icon dismisses without calling back.
 */
package com.zendeza.cykj.dialog;

import android.app.Activity;

import com.zendeza.cykj.R;
import com.zendeza.cykj.wheel.ArrayWheelAdapter;
import com.zendeza.cykj.wheel.OnWheelChangedListener;
import com.zendeza.cykj.wheel.WheelView;
import com.zendeza.editor.MainToken;
import com.zendeza.editor.utlis.OnItemListener;

import java.util.ArrayList;

public class ListDialog extends BaseDialog{
    OnItemListener<Integer> listener;
    ArrayList<String> dataList;
    int currentItem=0;
    public ListDialog(Activity context, ArrayList<String> dataList, OnItemListener<Integer> listener) {
        super(context);
        this.dataList=dataList;
        this.listener=listener;
    }

    @Override
    protected void initView() {
        WheelView wheel=findViewById(R.id.wl_list);
        ArrayWheelAdapter adapter=new ArrayWheelAdapter<>(context, dataList.toArray());
        wheel.setViewAdapter(adapter);
        findViewById(com.zhihu.matisse.R.id.iv_close).setOnClickListener(v->{
            dismiss();
        });

        adapter.setTextSize(18);
        wheel.setCyclic(false);
        currentItem=MainToken.INSTANCE.getSex();
        findViewById(R.id.btn_ok).setOnClickListener(v->{
            if (listener!=null){
                listener.onClick(currentItem);
            }
            dismiss();
        });
        // This runs before the changing listener is added, and currentItem already holds the same
        // index, so pressing OK without scrolling reports the starting index.
        wheel.setCurrentItem(currentItem);
        wheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                currentItem=newValue;
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_list;
    }
}
