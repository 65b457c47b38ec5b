/*
 * Lets the user pick a province and then a city from two linked wheels filled from the
 * province.json asset. The province and city fields hold the selected indices. Turning the
 * province wheel resets city to 0 and swaps the city wheel's adapter to that province's city list,
 * while turning the city wheel updates city. Confirming passes list.get(province).getSelName(city)
 * to the listener and dismisses.
 */
package com.zendeza.cykj.dialog;

import android.app.Activity;
import android.view.View;

import com.zendeza.cykj.wheel.ArrayWheelAdapter;
import com.zendeza.cykj.wheel.OnWheelChangedListener;
import com.zendeza.cykj.wheel.WheelView;
import com.zendeza.editor.bean.JsonBean;
import com.zendeza.editor.utlis.GsonManager;
import com.zendeza.editor.utlis.L;
import com.zendeza.editor.utlis.OnItemListener;
import com.zhihu.matisse.R;

import java.util.ArrayList;

import org.json.JSONArray;

public class CityDialog extends BaseDialog{

    /**
     * Both indices start at 0, so the dialog opens on the first province and its first city entry.
     */
    int province = 0;
    int city = 0;

    OnItemListener<String> listener;

    public CityDialog(Activity context, OnItemListener<String> listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void initView() {

        // initView needs at least one parsed province, since list.get(province) with province 0
        // runs without a size check.
        ArrayList<JsonBean> list = parseData(GsonManager.getJson(context, "province.json"));

        findViewById(R.id.iv_close).setOnClickListener(v -> dismiss());

        WheelView wl_ = findViewById(com.zendeza.cykj.R.id.wl_province);
        ArrayWheelAdapter arrayWheelAdapter = new ArrayWheelAdapter<>(context,  list.toArray());
        wl_.setViewAdapter(arrayWheelAdapter);
        arrayWheelAdapter.setTextSize(18);
        wl_.setCyclic(false);

        WheelView wl_city = findViewById(com.zendeza.cykj.R.id.wl_city);
        ArrayWheelAdapter arrayWheelAdapter1 = new ArrayWheelAdapter<>(context, list.get(province).getCityList().toArray());
        wl_city.setViewAdapter(arrayWheelAdapter1);

        findViewById(com.zendeza.cykj.R.id.btn_ok).setOnClickListener(v -> {
            String str = list.get(province).getSelName(city);
            listener.onClick(str);
            dismiss();
        });

        wl_.setCurrentItem(province);

        wl_.addChangingListener(new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // Example: moving from the third province to the fifth sets province to 4 and city
                // back to 0. Confirming without touching the city wheel then asks getSelName for
                // index 0 of province 4.
                province = newValue;
                L.INSTANCE.e("sssss", "cityDialog ${province} " + province);

                city = 0;
                wl_city.setCurrentItem(city);

                ArrayWheelAdapter arrayWheelAdapter1 = new ArrayWheelAdapter<>(context, list.get(province).getCityList().toArray());
                arrayWheelAdapter1.setTextSize(18);
                wl_city.setViewAdapter(arrayWheelAdapter1);
            }
        });

        arrayWheelAdapter1.setTextSize(18);
        wl_city.setCyclic(false);
        wl_city.setCurrentItem(city);

        wl_city.addChangingListener(new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                city = newValue;
                L.INSTANCE.e("sssss", "cityDialog ${city} " + city);
            }
        });

    }

    /**
     * Each array element is turned back into JSON text and converted by GsonManager into a
     * JsonBean. The try wraps the whole loop, so the first failure stops it and the entries read
     * so far are returned; for example, an error at element 3 leaves elements 0 to 2. Text that is
     * not a JSON array gives an empty list.
     */
    ArrayList<JsonBean> parseData(String json) {
        ArrayList<JsonBean> detail = new ArrayList<>();
        try {
            JSONArray data = new JSONArray(json);
            for (int i = 0; i < data.length(); i++) {
                JsonBean entity = GsonManager.getInstance().convert(data.optJSONObject(i).toString(), JsonBean.class);
                detail.add(entity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return detail;

    }

    @Override
    protected int getLayoutId() {
        return com.zendeza.cykj.R.layout.dialog_city;
    }
}
