/*
 * Holds a font catalogue response: a numeric code, a message and a list of FontData groups, each
 * with a name and its own list of FontList entries. All three classes only store and return
 * values, with no logic, so their content depends entirely on whatever fills them. data and each
 * group's List stay null until they are set.
 */
package com.zendeza.editor.bean;

import java.util.List;

public class FontBean {

    private int code;
    private List<FontData> data;
    private String msg;

    public void setCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public void setData(List<FontData> data) {
        this.data = data;
    }

    public List<FontData> getData() {
        return data;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * One font entry. Fields keep snake_case names such as file_url and app_type, while most
     * accessors use camelCase (getFileUrl, getAppType); only getNative_url and setNative_url keep
     * the field's own spelling. app_type and language_type are held as Strings, even though the
     * sample above shows numbers.
     */
    public static class FontList {
        /**
         * id : 1
         * file_name : 梦圆体
         * status : 1
         * <p>
         * native_url : /aaaa/aaa.ttf
         * app_type : 6
         * language_type : 15
         */

        private int id;
        private String file_url;
        private String file_name;
        private String file_bg;
        private int status;
        private String app_type;
        private String language_type;
        private String native_url;


        public String getNative_url() {
            return native_url;
        }

        public void setNative_url(String native_url) {
            this.native_url = native_url;
        }

        public void setId(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        public void setFileUrl(String file_url) {
            this.file_url = file_url;
        }

        public String getFileUrl() {
            return file_url;
        }

        public void setFileName(String file_name) {
            this.file_name = file_name;
        }

        public String getFileName() {
            return file_name;
        }

        public void setFileBg(String file_bg) {
            this.file_bg = file_bg;
        }

        public String getFileBg() {
            return file_bg;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public int getStatus() {
            return status;
        }

        public void setAppType(String app_type) {
            this.app_type = app_type;
        }

        public String getAppType() {
            return app_type;
        }

        public void setLanguageType(String language_type) {
            this.language_type = language_type;
        }

        public String getLanguageType() {
            return language_type;
        }
    }


    public static class FontData {
        /**
         * The field named List does not clash with the java.util.List type in its own declaration
         * and accessors, because Java keeps type names and variable names in separate namespaces.
         */
        private String Name;
        private List<FontList> List;

        public void setName(String Name) {
            this.Name = Name;
        }

        public String getName() {
            return Name;
        }

        public void setList(List<FontList> List) {
            this.List = List;
        }

        public List<FontList> getList() {
            return List;
        }
    }

}
