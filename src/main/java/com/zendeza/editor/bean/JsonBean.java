package com.zendeza.editor.bean;

import java.util.List;

/**
 * One province of province.json with its cities. Both print as their name, which is what the
 * wheels show.
 */
public class JsonBean {

    private String name;
    private List<CityBean> city;

    public List<CityBean> getCityList() {
        return city;
    }

    public String getSelName(int index) {
        return city.get(index).name;
    }

    @Override
    public String toString() {
        return name;
    }

    public static class CityBean {
        private String name;

        @Override
        public String toString() {
            return name;
        }
    }
}
