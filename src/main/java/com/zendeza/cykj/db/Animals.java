package com.zendeza.cykj.db;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * One saved draft. type 0: a template draft (data is the TempData JSON), 1: an edited video
 * (data is the EditVideoData JSON). text is the template title, imgUrl its cover, videoUrl the
 * background video, duration its length in ms, time the last save in ms since 1970.
 */
@Entity
public class Animals {
    @Id(autoincrement = true)
    private Long id;
    private int type;
    private long time;
    private String text;
    private String videoUrl;
    private String imgUrl;
    private int duration;
    private String data;

    public Animals(Long id, int type, long time, String text, String videoUrl, String imgUrl,
            int duration, String data) {
        this.id = id;
        this.type = type;
        this.time = time;
        this.text = text;
        this.videoUrl = videoUrl;
        this.imgUrl = imgUrl;
        this.duration = duration;
        this.data = data;
    }

    public Animals() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getType() {
        return this.type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getTime() {
        return this.time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getText() {
        return this.text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getVideoUrl() {
        return this.videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getImgUrl() {
        return this.imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public int getDuration() {
        return this.duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getData() {
        return this.data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
