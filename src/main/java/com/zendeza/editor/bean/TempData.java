/*
 * Carries one template's working state through the editor as a Serializable bean: its picture
 * data, the list of Matter slots, the parsed detail and template JSON, music, timing and many
 * feature switches. Nested Matter describes each slot: its time range, size and position, and the
 * file and AI request chosen for it. Most fields start at "", 0 or false, but imgData, matter,
 * tmpDetail, jianJson and Matter.img start null, so callers must check those. For Java
 * serialization to succeed, the UpFileData, TmpDetailData and JianJson values must also be
 * Serializable whenever they are non-null.
 */
package com.zendeza.editor.bean;

import java.io.Serializable;
import java.util.List;

public class TempData implements Serializable {
    /**
     * Fields without a modifier are package-private, so outside this package they are reached only
     * through the accessors.
     */
    UpFileData imgData;

    List<Matter> matter;
    TmpDetailData tmpDetail;
    /**
     * isKoutu() reads this field and setKoutu() writes it. isAlpha follows the same pattern
     * through isAlpha()/setAlpha().
     */
    boolean isKoutu = false;

    boolean flashback = false;

    public List<Matter> getMatter() {
        return matter;
    }

    public void setMatter(List<Matter> matter) {
        this.matter = matter;
    }

    public boolean isKoutu() {
        return isKoutu;
    }

    public void setKoutu(boolean koutu) {
        isKoutu = koutu;
    }

    /**
     * Reads a field declared further down; Java methods may use fields declared anywhere in the
     * class, so this declaration order is harmless.
     */
    public boolean isAlpha() {
        return isAlpha;
    }

    public void setAlpha(boolean alpha) {
        isAlpha = alpha;
    }

    public boolean isFlashback() {
        return flashback;
    }

    public void setFlashback(boolean flashback) {
        this.flashback = flashback;
    }

    boolean isAlpha = false;
    String tmp_title = "";
    /**
     * Stays 1000 until setImg_time overrides it; no range is checked, so 0 or negative values are
     * stored as given.
     */
    int img_time = 1000;
    String tmp_img = "";

    public String getTmp_title() {
        return tmp_title;
    }

    public void setTmp_title(String tmp_title) {
        this.tmp_title = tmp_title;
    }

    public int getImg_time() {
        return img_time;
    }

    public void setImg_time(int img_time) {
        this.img_time = img_time;
    }

    public String getTmp_img() {
        return tmp_img;
    }

    public void setTmp_img(String tmp_img) {
        this.tmp_img = tmp_img;
    }

    public UpFileData getImgData() {
        return imgData;
    }

    public void setImgData(UpFileData imgData) {
        this.imgData = imgData;
    }


    String template_id = "";
    /**
     * Stays 0 until setMusic_id is called.
     */
    int music_id = 0;

    public String getTemplate_id() {
        return template_id;
    }

    public void setTemplate_id(String template_id) {
        this.template_id = template_id;
    }

    public String getMaterials_url() {
        return materials_url;
    }

    public void setMaterials_url(String materials_url) {
        this.materials_url = materials_url;
    }

    String music_title = "";
    String materials_url = "";

    public int getMusic_id() {
        return music_id;
    }

    public void setMusic_id(int music_id) {
        this.music_id = music_id;
    }

    public String getMusic_title() {
        return music_title;
    }

    public void setMusic_title(String music_title) {
        this.music_title = music_title;
    }

    public TmpDetailData getTmpDetail() {
        return tmpDetail;
    }

    public void setTmpDetail(TmpDetailData tmpDetail) {
        this.tmpDetail = tmpDetail;
    }

    /**
     * full and halfFull are independent flags; nothing here stops both from being true at once.
     */
    boolean full = false;
    boolean halfFull = false;

    public boolean isHalfFull() {
        return halfFull;
    }

    public void setHalfFull(boolean halfFull) {
        this.halfFull = halfFull;
    }

    public boolean isFull() {
        return full;
    }

    public void setFull(boolean full) {
        this.full = full;
    }

    /**
     * The template JSON as text, and its parsed model (Constants.toJianJson).
     */
    String jianjson = "";
    /**
     * The two fields differ only in case. setJianjson does not reparse into jianJson, and
     * setJianJson does not rewrite the text, so callers must keep them in step.
     */
    JianJson jianJson;

    public String getJianjson() {
        return jianjson;
    }

    public void setJianjson(String jianjson) {
        this.jianjson = jianjson;
    }

    public JianJson getJianJson() {
        return jianJson;
    }

    public void setJianJson(JianJson jianJson) {
        this.jianJson = jianJson;
    }

    /**
     * Switches copied from the template config and from tmpDetail. They are public because Kotlin
     * callers write them by field name (tmpConfig.ai = ...) and read them through the isX()
     * getters (tmpConfig.isAI).
     */
    public boolean ai = false;
    public boolean aiPro = false;
    public boolean isedge = false;
    public boolean fullImg = false;
    public boolean checkFace = false;
    public boolean water = false;
    public boolean showVideo = false;
    public boolean selVideo = false;
    /**
     * ai_depict has a getter and setter. isInText has only a getter, so it stays false unless code
     * in this package assigns it.
     */
    String ai_depict = "";
    boolean isInText = false;

    /**
     * ai, aiPro, isedge, water, showVideo and selVideo have getters but no setters here, so they
     * are written through their public fields.
     */
    public boolean isAI() {
        return ai;
    }

    public boolean isAIPro() {
        return aiPro;
    }

    public boolean isIsedge() {
        return isedge;
    }

    public boolean isFullImg() {
        return fullImg;
    }

    public void setFullImg(boolean fullImg) {
        this.fullImg = fullImg;
    }

    public boolean isCheckFace() {
        return checkFace;
    }

    public void setCheckFace(boolean checkFace) {
        this.checkFace = checkFace;
    }

    public boolean isWater() {
        return water;
    }

    public boolean isShowVideo() {
        return showVideo;
    }

    public boolean isSelVideo() {
        return selVideo;
    }

    public String getAi_depict() {
        return ai_depict;
    }

    public void setAi_depict(String ai_depict) {
        this.ai_depict = ai_depict;
    }

    public boolean isInText() {
        return isInText;
    }

    /**
     * id, name, template_name and fullColor have getters only, so they keep "" unless assigned
     * from this package or restored by deserialization.
     */
    String id = "";
    String name = "";
    String template_name = "";
    /**
     * Colour the picture is padded with in full-image mode.
     */
    String fullColor = "";

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTemplate_name() {
        return template_name;
    }

    public String getFullColor() {
        return fullColor;
    }

    /**
     * One slot on the template timeline. Because the class is static, it holds no reference to an
     * enclosing TempData and can be serialized on its own.
     */
    public static class Matter implements Serializable {
        String img;
        boolean sel = false;
        int tag = 0;

        long time_start = 0;
        long time_end = 0;
        boolean isSkentch = false;
        boolean feather = false;

        public Matter() {
        }

        public Matter(long time_start, long time_end) {
            this.time_start = time_start;
            this.time_end = time_end;
        }

        public Matter(long time_start, long time_end, int w,int h, int tag) {
            this.time_start = time_start;
            this.time_end = time_end;
            this.w = w;
            this.h = h;
            this.tag = tag;
        }
        /**
         * Arguments run w, h, y, tag. This sets y but not x, which stays 0.
         */
        public Matter(long time_start, long time_end, int w,int h,int y, int tag) {
            this.time_start = time_start;
            this.time_end = time_end;
            this.w = w;
            this.h = h;
            this.tag = tag;
            this.y = y;
        }

        /**
         * Arguments run w, h, x, y, tag; across these constructors tag is always the last
         * argument.
         */
        public Matter(long time_start, long time_end, int w,int h,int x,int y, int tag) {
            this.time_start = time_start;
            this.time_end = time_end;
            this.w = w;
            this.h = h;
            this.tag = tag;
            this.y = y;
            this.x = x;
        }


        /**
         * 0 for w and h means unset. getW and getH replace it with a default on first read.
         */
        int w = 0;
        int h = 0;
        int x = 0;
        int y = 0;

        public boolean isSel() {
            return sel;
        }

        public int getTag() {
            return tag;
        }

        public void setTag(int tag) {
            this.tag = tag;
        }

        public void setSel(boolean sel) {
            this.sel = sel;
        }

        public long getTime_start() {
            return time_start;
        }

        public void setTime_start(long time_start) {
            this.time_start = time_start;
        }

        public long getTime_end() {
            return time_end;
        }

        public void setTime_end(long time_end) {
            this.time_end = time_end;
        }

        /**
         * Replaces 0 with 331 and stores it, so after the first call the field itself holds 331.
         * Example: new Matter(0, 1000) has w 0; getW() returns 331 and w becomes 331. A later
         * setW(0) lasts only until the next getW(). Negative widths are returned unchanged.
         */
        public int getW() {
            if (w == 0) {
                w = 331;
            }
            return w;
        }

        public void setW(int w) {
            this.w = w;
        }

        /**
         * Same lazy default as getW, using 436. Example: new Matter() returns 436 from getH(), and
         * h keeps 436 from then on.
         */
        public int getH() {
            if (h == 0) {
                h = 436;
            }
            return h;
        }

        public void setH(int h) {
            this.h = h;
        }

        public void setFeather(boolean feather) {
            this.feather = feather;
        }

        public boolean getFeather() {
            return feather;
        }

        /**
         * Takes a boolean and writes the flag; getSkentch() reads it back.
         */
        public void isSkentch(boolean skentch) {
            isSkentch = skentch;
        }

        public boolean getSkentch() {
            return isSkentch;
        }

        public void setX(int x) {
            this.x = x;
        }

        public void setY(int y) {
            this.y = y;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public String getImg() {
            return img;
        }

        public void setImg(String img) {
            this.img = img;
        }

        /**
         * The chosen file and its mime type ("" until chosen), the segment the slot fills and the
         * AI request for it.
         */
        String path = "";
        String type = "";
        String segments_id = "";
        String ref_url = "";
        String api_url = "";
        String key = "";
        String resPath = "";
        /**
         * Stays 0 until setFramesIndex is called; no bounds are checked.
         */
        int framesIndex = 0;

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getSegments_id() {
            return segments_id;
        }

        public void setSegments_id(String segments_id) {
            this.segments_id = segments_id;
        }

        public String getRef_url() {
            return ref_url;
        }

        public void setRef_url(String ref_url) {
            this.ref_url = ref_url;
        }

        public String getApi_url() {
            return api_url;
        }

        public void setApi_url(String api_url) {
            this.api_url = api_url;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getResPath() {
            return resPath;
        }

        public void setResPath(String resPath) {
            this.resPath = resPath;
        }

        public int getFramesIndex() {
            return framesIndex;
        }

        public void setFramesIndex(int framesIndex) {
            this.framesIndex = framesIndex;
        }
    }

    /**
     * The template's own type. It starts as "image", while each Matter's type starts empty.
     */
    String type = "image";

    public String getType() {
        return type;
    }

    public void setType(String t) {
        type = t;
    }


}
