/*
 * Holds a parsed template timeline as nested beans that Gson fills by reflection. Materials keep
 * lists of media, effects, animations, texts, stickers, masks, canvases and transitions; tracks
 * keep segments, and keyframes keep a list of keyframe entries. Segments and keyframes refer to
 * other objects only through id strings, and the client fields and live lists are where the app
 * stores what it looks up. Gson reads fields, not getters or setters, so each JSON key follows the
 * field name or its @SerializedName. Every class has a no-argument constructor, so field
 * initializers run and survive a missing key, while other primitives read 0 or false and other
 * references null.
 */
package com.zendeza.editor.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The template timeline JSON. Keys of the timeline format are snake_case (extra_material_refs,
 * target_timerange, is_overlap ...) and are mapped onto camelCase fields. Keys the server adds for
 * the app (config, isMain_tracks, isReplace, ref_url ...) keep the field name. Fields marked
 * "client" are filled by the app after parsing. Held by TempData, so every class here is
 * Serializable.
 */
public class JianJson implements Serializable {

    /**
     * setName is the only setter among the root's JSON fields; the rest are written only by Gson.
     */
    private String name;
    /**
     * Null when the JSON has no config object, so callers must check getConfig before reading its
     * switches.
     */
    private ConfigDTO config;
    private MaterialsDTO materials;
    /**
     * Gson builds an ArrayList for this List field and keeps the JSON order; null when the key is
     * missing.
     */
    private List<TracksDTO> tracks;
    private KeyframesDTO keyframes;
    /**
     * client: the replaceable segments, in slot order.
     */
    private ArrayList<TracksDTO.SegmentsDTO> chekMatter;
    /**
     * client: set by the cut-out screen; photo layers are then not drawn.
     */
    private boolean isKou = false;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ConfigDTO getConfig() {
        return config;
    }

    public MaterialsDTO getMaterials() {
        return materials;
    }

    /**
     * Returns the parsed list itself rather than a copy, so changes by a caller change this
     * template.
     */
    public List<TracksDTO> getTracks() {
        return tracks;
    }

    public KeyframesDTO getKeyframes() {
        return keyframes;
    }

    /**
     * Null until setChekMatter is called, since nothing in the JSON fills it unless the key
     * chekMatter is present.
     */
    public ArrayList<TracksDTO.SegmentsDTO> getChekMatter() {
        return chekMatter;
    }

    public void setChekMatter(ArrayList<TracksDTO.SegmentsDTO> chekMatter) {
        this.chekMatter = chekMatter;
    }

    public boolean isKou() {
        return isKou;
    }

    public void setKou(boolean kou) {
        isKou = kou;
    }

    /**
     * The template's own switches.
     */
    public static class ConfigDTO implements Serializable {
        /**
         * Only logged.
         */
        private String photo;
        /**
         * These switches are read from keys spelled exactly as the fields, ai_depict included
         * because it has no annotation, and each reads false when its key is missing.
         */
        private boolean koutu;
        private boolean fullImg;
        private boolean ai;
        private boolean aiPro;
        /**
         * A string, null when the key is missing.
         */
        private String ai_depict;
        private boolean isedge;
        private boolean same;
        /**
         * Passed on unread to the photo upload, so it keeps whatever JSON shape it has.
         */
        private Object photoMap;

        public String getPhoto() {
            return photo;
        }

        public boolean getKoutu() {
            return koutu;
        }

        public boolean getFullImg() {
            return fullImg;
        }

        /**
         * Getter names do not affect parsing: renaming getAI leaves the JSON key ai, but renaming
         * the field ai changes the key Gson looks for.
         */
        public boolean getAI() {
            return ai;
        }

        public boolean getAiPro() {
            return aiPro;
        }

        public String getAi_depict() {
            return ai_depict;
        }

        public boolean getIsedge() {
            return isedge;
        }

        public boolean getSame() {
            return same;
        }

        public Object getPhotoMap() {
            return photoMap;
        }
    }

    /**
     * Each list is null, not empty, when its key is missing; e.g. a template without stickers
     * leaves getStickers returning null.
     */
    public static class MaterialsDTO implements Serializable {
        private List<VideosDTO> videos;
        /**
         * Snake_case keys need the annotation; without it Gson would look for the key videoEffects
         * and leave this list null.
         */
        @SerializedName("video_effects")
        private List<VideoEffectsDTO> videoEffects;
        @SerializedName("material_animations")
        private List<MaterialAnimationsDTO> materialAnimations;
        private List<EffectsDTO> effects;
        private List<TextsDTO> texts;
        private List<StickersDTO> stickers;
        private List<MasksDTO> masks;
        private List<CanvasesDTO> canvases;
        private List<TransitionsDTO> transitions;

        public List<VideosDTO> getVideos() {
            return videos;
        }

        public List<VideoEffectsDTO> getVideoEffects() {
            return videoEffects;
        }

        public List<MaterialAnimationsDTO> getMaterialAnimations() {
            return materialAnimations;
        }

        public List<EffectsDTO> getEffects() {
            return effects;
        }

        public List<TextsDTO> getTexts() {
            return texts;
        }

        public List<StickersDTO> getStickers() {
            return stickers;
        }

        public List<MasksDTO> getMasks() {
            return masks;
        }

        public List<CanvasesDTO> getCanvases() {
            return canvases;
        }

        public List<TransitionsDTO> getTransitions() {
            return transitions;
        }

        public static class VideosDTO implements Serializable {
            private String id;
            private String path;
            /**
             * "photo" or "video".
             */
            private String type;
            /**
             * Doubles, so whole and fractional numbers both parse; 0 when missing.
             */
            private double width;
            private double height;
            @SerializedName("material_name")
            private String materialName;
            /**
             * Read from the keys isMain_tracks and isAlpha as spelled; false when missing.
             */
            private boolean isMain_tracks = false;
            private boolean isAlpha = false;
            /**
             * File name of the alpha video's config inside the template folder; "" for none.
             */
            private String alpha_config = "";
            /**
             * client: the text read from alpha_config.
             */
            private String alphaConfig = "";

            public String getId() {
                return id;
            }

            public String getPath() {
                return path;
            }

            /**
             * One of the few setters on parsed material fields, so the app can change the file
             * this material points to after parsing.
             */
            public void setPath(String path) {
                this.path = path;
            }

            public String getType() {
                return type;
            }

            public double getWidth() {
                return width;
            }

            public double getHeight() {
                return height;
            }

            public String getMaterialName() {
                return materialName;
            }

            public boolean isMain_tracks() {
                return isMain_tracks;
            }

            public boolean isAlpha() {
                return isAlpha;
            }

            /**
             * Gson fills alpha_config from the key alpha_config and alphaConfig from a key
             * alphaConfig, so the two must keep their names to stay apart; both default to "".
             */
            public String getAlpha_config() {
                return alpha_config;
            }

            public String getAlphaConfig() {
                return alphaConfig;
            }

            public void setAlphaConfig(String alphaConfig) {
                this.alphaConfig = alphaConfig;
            }
        }

        public static class VideoEffectsDTO implements Serializable {
            private String id;
            @SerializedName("effect_id")
            private String effectId;
            /**
             * "face_effect" for effects tied to a face.
             */
            private String type;
            private String path;
            /**
             * Null when missing; each entry pairs a name with a boxed value.
             */
            @SerializedName("adjust_params")
            private List<AdjustParamsDTO> adjustParams;

            public String getId() {
                return id;
            }

            public String getEffectId() {
                return effectId;
            }

            public String getType() {
                return type;
            }

            public String getPath() {
                return path;
            }

            public List<AdjustParamsDTO> getAdjustParams() {
                return adjustParams;
            }

            public static class AdjustParamsDTO implements Serializable {
                private String name;
                /**
                 * Boxed, so a missing value stays null and unboxing it into a double throws
                 * NullPointerException.
                 */
                private Double value;

                public String getName() {
                    return name;
                }

                public Double getValue() {
                    return value;
                }
            }
        }

        public static class MaterialAnimationsDTO implements Serializable {
            private String id;
            private List<AnimationsDTO> animations;

            public String getId() {
                return id;
            }

            public List<AnimationsDTO> getAnimations() {
                return animations;
            }

            public static class AnimationsDTO implements Serializable {
                private String id;
                private String name;
                @SerializedName("category_name")
                private String categoryName;
                /**
                 * Boxed like EffectsDTO.value (Double) and EffectsDTO.start (Long), so they carry
                 * over with no conversion; null when missing.
                 */
                private Double duration;
                private String path;
                private Long start;

                public String getId() {
                    return id;
                }

                public String getName() {
                    return name;
                }

                public String getCategoryName() {
                    return categoryName;
                }

                public Double getDuration() {
                    return duration;
                }

                public String getPath() {
                    return path;
                }

                public Long getStart() {
                    return start;
                }
            }
        }

        /**
         * Also built by the app from material animations: value then holds the animation's
         * duration and start its start.
         */
        public static class EffectsDTO implements Serializable {
            private String id;
            @SerializedName("effect_id")
            private String effectId;
            /**
             * type has no setter, so an EffectsDTO made with new keeps type null.
             */
            private String type;
            private String name;
            @SerializedName("category_name")
            private String categoryName;
            /**
             * Boxed; null when missing or not set.
             */
            private Double value;
            private String path;
            private Long start;

            public String getId() {
                return id;
            }

            public void setId(String id) {
                this.id = id;
            }

            public String getEffectId() {
                return effectId;
            }

            public void setEffectId(String effectId) {
                this.effectId = effectId;
            }

            public String getType() {
                return type;
            }

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }

            public String getCategoryName() {
                return categoryName;
            }

            public void setCategoryName(String categoryName) {
                this.categoryName = categoryName;
            }

            public Double getValue() {
                return value;
            }

            public void setValue(Double value) {
                this.value = value;
            }

            public String getPath() {
                return path;
            }

            public void setPath(String path) {
                this.path = path;
            }

            public Long getStart() {
                return start;
            }

            public void setStart(Long start) {
                this.start = start;
            }
        }

        public static class TextsDTO implements Serializable {
            private String id;
            /**
             * A JSON text ({"text": ...}) or, in older templates, markup with the text in [].
             */
            private String content;
            @SerializedName("font_path")
            private String fontPath;
            /**
             * The "" defaults let font name and the background, border and shadow colours be
             * tested with isEmpty when their keys are missing; fontPath and textColor have no
             * default and are null then.
             */
            @SerializedName("font_name")
            private String fontName = "";
            @SerializedName("font_category_name")
            private String fontCategoryName;
            /**
             * Primitive style, size, width and the shadow and spacing numbers below read 0 when
             * their keys are missing.
             */
            @SerializedName("background_style")
            private int backgroundStyle;
            @SerializedName("background_color")
            private String backgroundColor = "";
            @SerializedName("font_size")
            private double fontSize;
            @SerializedName("text_color")
            private String textColor;
            @SerializedName("border_color")
            private String borderColor = "";
            @SerializedName("border_width")
            private float borderWidth;
            @SerializedName("shadow_alpha")
            private double shadowAlpha;
            @SerializedName("shadow_color")
            private String shadowColor = "";
            @SerializedName("shadow_distance")
            private double shadowDistance;
            @SerializedName("shadow_angle")
            private double shadowAngle;
            @SerializedName("letter_spacing")
            private double letterSpacing;
            @SerializedName("line_spacing")
            private double lineSpacing;
            /**
             * Read from the key isVertical; it decides whether getTxtContent strips line breaks.
             */
            private boolean isVertical = false;
            /**
             * client: the plain text, and its lines.
             */
            private String newContent = "";
            /**
             * No setter, so callers add lines to the list getNewLineList returns; it starts empty.
             */
            private List<String> newLineList = new ArrayList<>();

            public String getId() {
                return id;
            }

            public String getContent() {
                return content;
            }

            public String getFontPath() {
                return fontPath;
            }

            public String getFontName() {
                return fontName;
            }

            public String getFontCategoryName() {
                return fontCategoryName;
            }

            public void setFontCategoryName(String fontCategoryName) {
                this.fontCategoryName = fontCategoryName;
            }

            public int getBackgroundStyle() {
                return backgroundStyle;
            }

            public String getBackgroundColor() {
                return backgroundColor;
            }

            public double getFontSize() {
                return fontSize;
            }

            public String getTextColor() {
                return textColor;
            }

            public String getBorderColor() {
                return borderColor;
            }

            public float getBorderWidth() {
                return borderWidth;
            }

            public double getShadowAlpha() {
                return shadowAlpha;
            }

            public String getShadowColor() {
                return shadowColor;
            }

            public double getShadowDistance() {
                return shadowDistance;
            }

            public double getShadowAngle() {
                return shadowAngle;
            }

            public double getLetterSpacing() {
                return letterSpacing;
            }

            public double getLineSpacing() {
                return lineSpacing;
            }

            public boolean isVertical() {
                return isVertical;
            }

            public String getNewContent() {
                return newContent;
            }

            public void setNewContent(String newContent) {
                this.newContent = newContent;
            }

            /**
             * The text as the user reads and edits it: newContent, less the line breaks that a
             * vertical text has between its letters.
             */
            public String getTxtContent() {
                // For a vertical text "A\nB\nC" this gives "ABC"; a horizontal text is returned as
                // is, line breaks kept.
                return isVertical ? newContent.replace("\n", "") : newContent;
            }

            public List<String> getNewLineList() {
                return newLineList;
            }
        }

        public static class StickersDTO implements Serializable {
            private String id;
            private String path;
            /**
             * Key resource_id; null when missing.
             */
            @SerializedName("resource_id")
            private String resourceId;

            public String getId() {
                return id;
            }

            public String getPath() {
                return path;
            }

            public String getResourceId() {
                return resourceId;
            }
        }

        public static class MasksDTO implements Serializable {
            private String id;
            private String path;
            @SerializedName("resource_id")
            private String resourceId;
            /**
             * Read from the key config into the same MaskConfigDTO class that keyframes use for
             * mask_config, so both parse the same fields.
             */
            private KeyframesDTO.VideosDTO.MaskConfigDTO config;

            public String getId() {
                return id;
            }

            public String getPath() {
                return path;
            }

            public String getResourceId() {
                return resourceId;
            }

            public KeyframesDTO.VideosDTO.MaskConfigDTO getConfig() {
                return config;
            }
        }

        /**
         * A background canvas; type "canvas_blur" blurs by blur.
         */
        public static class CanvasesDTO implements Serializable {
            private String id;
            private String type;
            /**
             * 0 when missing.
             */
            private double blur;

            public String getId() {
                return id;
            }

            public String getType() {
                return type;
            }

            public double getBlur() {
                return blur;
            }
        }
    }

    /**
     * Listed under materials.transitions.
     */
    public static class TransitionsDTO implements Serializable {
        /**
         * Read from the key id; the field and getter carry the X.
         */
        @SerializedName("id")
        private String idX;
        @SerializedName("effect_id")
        private String effectId;
        private String path;
        /**
         * An int read from the key duration; 0 when missing.
         */
        @SerializedName("duration")
        private int durationX;
        @SerializedName("is_overlap")
        private boolean isOverlap;
        /**
         * client: the segments the transition leads from and to, and its start.
         */
        private String formId;
        /**
         * Like formId, no key in the template fills these; the app sets them through setToId and
         * setStart, and start is 0 until then.
         */
        private String toId;
        private long start;

        public String getIdX() {
            return idX;
        }

        public String getEffectId() {
            return effectId;
        }

        public String getPath() {
            return path;
        }

        public int getDurationX() {
            return durationX;
        }

        /**
         * Getter for is_overlap, false when missing.
         */
        public boolean isIsOverlap() {
            return isOverlap;
        }

        public String getFormId() {
            return formId;
        }

        public void setFormId(String formId) {
            this.formId = formId;
        }

        public String getToId() {
            return toId;
        }

        public void setToId(String toId) {
            this.toId = toId;
        }

        public long getStart() {
            return start;
        }

        public void setStart(long start) {
            this.start = start;
        }
    }

    public static class TracksDTO implements Serializable {
        /**
         * Parsed from the JSON; a segment's own type field is separate and set through setType.
         */
        private String type;
        private List<SegmentsDTO> segments;
        /**
         * Read from the keys isMain_tracks and isReplace; false when missing.
         */
        private boolean isMain_tracks = false;
        private boolean isReplace = false;

        public String getType() {
            return type;
        }

        public List<SegmentsDTO> getSegments() {
            return segments;
        }

        public boolean isMain_tracks() {
            return isMain_tracks;
        }

        public boolean isReplace() {
            return isReplace;
        }

        public static class SegmentsDTO implements Serializable {
            private String id;
            @SerializedName("material_id")
            private String materialId;
            /**
             * Null when the segment has no target_timerange.
             */
            @SerializedName("target_timerange")
            private TargetTimerangeDTO targetTimerange;
            /**
             * Lists of id strings, null rather than empty when their keys are missing.
             */
            @SerializedName("extra_material_refs")
            private List<String> extraMaterialRefs;
            @SerializedName("keyframe_refs")
            private List<String> keyframeRefs;
            /**
             * Boxed, so null when missing.
             */
            @SerializedName("render_index")
            private Integer renderIndex;
            private ClipDTO clip;
            @SerializedName("common_keyframes")
            private List<CommonKeyframesDTO> commonKeyframes = new ArrayList<>();
            private String key;
            /**
             * Both default to "" when missing.
             */
            private String ref_url = "";
            private String api_url = "";
            /**
             * Read from the keys isAnim, wardrobe and isCOLOR_BUFFER as spelled; false when
             * missing.
             */
            private boolean isAnim = false;
            private boolean wardrobe = false;
            private boolean isCOLOR_BUFFER = false;

            /**
             * client: from the track, the chosen media and the materials the segment refers to.
             */
            private String type;
            /**
             * mimeType starts as ""; path and material_type are null until set.
             */
            private String mimeType = "";
            private String path;
            private String material_type;
            /**
             * Public: Kotlin reads it by field name (a.replace) and writes it through
             * setReplace (isReplace = ...).
             */
            public boolean replace = false;
            /**
             * -1 until a slot tag is given.
             */
            private Integer tag = -1;
            /**
             * Boxed, null until set; framerate reads 0 until set.
             */
            private Integer framesIndex;
            private float framerate;
            private MaterialsDTO.VideoEffectsDTO videoEffects;
            private MaterialsDTO.StickersDTO sticker;
            /**
             * Two separate TextsDTO slots, each with its own setter; setting one leaves the other
             * as it was.
             */
            private MaterialsDTO.TextsDTO texts;
            private MaterialsDTO.TextsDTO textsDTO;
            private MaterialsDTO.MasksDTO masksDTO;
            /**
             * canvases_value is 0 until setCanvases_value is called.
             */
            private String canvases_type;
            private double canvases_value;
            private MaterialsDTO.VideosDTO matter;
            /**
             * Null until the app attaches a transition.
             */
            private TransitionsDTO formTransition;
            private TransitionsDTO toTransition;
            /**
             * Starts empty and has no setter; callers fill it through getEffectsDTO.
             */
            private List<MaterialsDTO.EffectsDTO> effectsDTO = new ArrayList<>();
            /**
             * Starts empty with no setter, filled through getKeyframes.
             */
            private List<KeyframesDTO.VideosDTO> keyframes = new ArrayList<>();
            /**
             * One list per animated property, each starting empty and filled in place through its
             * getter.
             */
            private List<CommonKeyframesDTO.KeyframeListDTO> kfTypeScaleX = new ArrayList<>();
            private List<CommonKeyframesDTO.KeyframeListDTO> kfTypeRotation = new ArrayList<>();
            private List<CommonKeyframesDTO.KeyframeListDTO> kfTypeGlobalAlpha = new ArrayList<>();
            private List<CommonKeyframesDTO.KeyframeListDTO> kfTypePositionX = new ArrayList<>();
            private List<CommonKeyframesDTO.KeyframeListDTO> kfTypePositionY = new ArrayList<>();

            /**
             * Gson builds segments through this no-argument constructor, so every field
             * initializer above runs.
             */
            public SegmentsDTO() {
            }

            public String getId() {
                return id;
            }

            public String getMaterialId() {
                return materialId;
            }

            public TargetTimerangeDTO getTargetTimerange() {
                return targetTimerange;
            }

            public List<String> getExtraMaterialRefs() {
                return extraMaterialRefs;
            }

            public List<String> getKeyframeRefs() {
                return keyframeRefs;
            }

            public Integer getRenderIndex() {
                return renderIndex;
            }

            public ClipDTO getClip() {
                return clip;
            }

            public List<CommonKeyframesDTO> getCommonKeyframes() {
                return commonKeyframes;
            }

            public String getKey() {
                return key;
            }

            public String getRef_url() {
                return ref_url;
            }

            public String getApi_url() {
                return api_url;
            }

            public boolean isAnim() {
                return isAnim;
            }

            public boolean getWardrobe() {
                return wardrobe;
            }

            public boolean isCOLOR_BUFFER() {
                return isCOLOR_BUFFER;
            }

            public String getType() {
                return type;
            }

            public void setType(String type) {
                this.type = type;
            }

            public String getMimeType() {
                return mimeType;
            }

            public void setMimeType(String mimeType) {
                this.mimeType = mimeType;
            }

            public String getPath() {
                return path;
            }

            public void setPath(String path) {
                this.path = path;
            }

            public String getMaterial_type() {
                return material_type;
            }

            public void setMaterial_type(String material_type) {
                this.material_type = material_type;
            }

            public boolean isReplace() {
                return replace;
            }

            public void setReplace(boolean replace) {
                this.replace = replace;
            }

            /**
             * Boxed: -1 until setTag, and setTag(null) leaves null.
             */
            public Integer getTag() {
                return tag;
            }

            public void setTag(Integer tag) {
                this.tag = tag;
            }

            public Integer getFramesIndex() {
                return framesIndex;
            }

            public void setFramesIndex(Integer framesIndex) {
                this.framesIndex = framesIndex;
            }

            public float getFramerate() {
                return framerate;
            }

            public void setFramerate(float framerate) {
                this.framerate = framerate;
            }

            public MaterialsDTO.VideoEffectsDTO getVideoEffects() {
                return videoEffects;
            }

            public void setVideoEffects(MaterialsDTO.VideoEffectsDTO videoEffects) {
                this.videoEffects = videoEffects;
            }

            public MaterialsDTO.StickersDTO getSticker() {
                return sticker;
            }

            public void setSticker(MaterialsDTO.StickersDTO sticker) {
                this.sticker = sticker;
            }

            public MaterialsDTO.TextsDTO getTexts() {
                return texts;
            }

            public void setTexts(MaterialsDTO.TextsDTO texts) {
                this.texts = texts;
            }

            public MaterialsDTO.TextsDTO getTextsDTO() {
                return textsDTO;
            }

            public void setTextsDTO(MaterialsDTO.TextsDTO textsDTO) {
                this.textsDTO = textsDTO;
            }

            public MaterialsDTO.MasksDTO getMasksDTO() {
                return masksDTO;
            }

            public void setMasksDTO(MaterialsDTO.MasksDTO masksDTO) {
                this.masksDTO = masksDTO;
            }

            public String getCanvases_type() {
                return canvases_type;
            }

            public void setCanvases_type(String canvases_type) {
                this.canvases_type = canvases_type;
            }

            public double getCanvases_value() {
                return canvases_value;
            }

            public void setCanvases_value(double canvases_value) {
                this.canvases_value = canvases_value;
            }

            public MaterialsDTO.VideosDTO getMatter() {
                return matter;
            }

            public void setMatter(MaterialsDTO.VideosDTO matter) {
                this.matter = matter;
            }

            public TransitionsDTO getFormTransition() {
                return formTransition;
            }

            public void setFormTransition(TransitionsDTO formTransition) {
                this.formTransition = formTransition;
            }

            public TransitionsDTO getToTransition() {
                return toTransition;
            }

            public void setToTransition(TransitionsDTO toTransition) {
                this.toTransition = toTransition;
            }

            public List<MaterialsDTO.EffectsDTO> getEffectsDTO() {
                return effectsDTO;
            }

            public List<KeyframesDTO.VideosDTO> getKeyframes() {
                return keyframes;
            }

            public List<CommonKeyframesDTO.KeyframeListDTO> getKfTypeScaleX() {
                return kfTypeScaleX;
            }

            public List<CommonKeyframesDTO.KeyframeListDTO> getKfTypeRotation() {
                return kfTypeRotation;
            }

            public List<CommonKeyframesDTO.KeyframeListDTO> getKfTypeGlobalAlpha() {
                return kfTypeGlobalAlpha;
            }

            public List<CommonKeyframesDTO.KeyframeListDTO> getKfTypePositionX() {
                return kfTypePositionX;
            }

            public List<CommonKeyframesDTO.KeyframeListDTO> getKfTypePositionY() {
                return kfTypePositionY;
            }

            /**
             * Times are in microseconds.
             */
            public static class TargetTimerangeDTO implements Serializable {
                /**
                 * Boxed 32-bit microseconds: null when missing, and at most 2,147,483,647 µs,
                 * about 35.8 minutes.
                 */
                private Integer start;
                /**
                 * 0 when missing.
                 */
                private long duration;
                /**
                 * client: half the duration of an overlapping transition at this segment.
                 */
                private long durationX;

                public Integer getStart() {
                    return start;
                }

                public void setStart(Integer start) {
                    this.start = start;
                }

                public long getDuration() {
                    return duration;
                }

                public void setDurationX(long durationX) {
                    this.durationX = durationX;
                }
            }

            /**
             * Position is normalized to [-1, 1], y pointing up.
             */
            public static class ClipDTO implements Serializable {
                /**
                 * A missing alpha reads 0, not 1; scale, transform and flip are null when missing.
                 */
                private float alpha;
                private float rotation;
                private ScaleDTO scale;
                private TransformDTO transform;
                private FlipDTO flip;

                public float getAlpha() {
                    return alpha;
                }

                public float getRotation() {
                    return rotation;
                }

                public ScaleDTO getScale() {
                    return scale;
                }

                public TransformDTO getTransform() {
                    return transform;
                }

                public FlipDTO getFlip() {
                    return flip;
                }

                /**
                 * x and y read 0 when missing.
                 */
                public static class ScaleDTO implements Serializable {
                    private float x;
                    private float y;

                    public float getX() {
                        return x;
                    }

                    public float getY() {
                        return y;
                    }
                }

                /**
                 * x and y are 0 when missing.
                 */
                public static class TransformDTO implements Serializable {
                    private float x;
                    private float y;

                    public float getX() {
                        return x;
                    }

                    public float getY() {
                        return y;
                    }
                }

                /**
                 * Both false when missing.
                 */
                public static class FlipDTO implements Serializable {
                    private boolean horizontal;
                    private boolean vertical;

                    public boolean getHorizontal() {
                        return horizontal;
                    }

                    public boolean getVertical() {
                        return vertical;
                    }
                }
            }
        }

        /**
         * One animated property, e.g. "KFTypePositionX", with its keyframes.
         */
        public static class CommonKeyframesDTO implements Serializable {
            /**
             * Keys property_type and keyframe_list; keyframeList is null when missing.
             */
            @SerializedName("property_type")
            private String propertyType;
            @SerializedName("keyframe_list")
            private List<KeyframeListDTO> keyframeList;

            public String getPropertyType() {
                return propertyType;
            }

            public List<KeyframeListDTO> getKeyframeList() {
                return keyframeList;
            }

            public static class KeyframeListDTO implements Serializable {
                private String id;
                /**
                 * Key time_offset; 0 when missing.
                 */
                @SerializedName("time_offset")
                private long timeOffset;
                /**
                 * Gson reads JSON numbers into Double elements here; null when the key is missing.
                 */
                private List<Double> values;

                public String getId() {
                    return id;
                }

                public long getTimeOffset() {
                    return timeOffset;
                }

                public List<Double> getValues() {
                    return values;
                }
            }
        }
    }

    /**
     * Keyframes of video segments, referred to by a segment's keyframe_refs.
     */
    public static class KeyframesDTO implements Serializable {
        /**
         * Null when the keyframes object has no videos key.
         */
        private List<VideosDTO> videos;

        public List<VideosDTO> getVideos() {
            return videos;
        }

        /**
         * Shares its simple name with MaterialsDTO.VideosDTO but is another class, so references
         * here spell out KeyframesDTO.VideosDTO.
         */
        public static class VideosDTO implements Serializable {
            private String id;
            /**
             * Boxed, null when missing.
             */
            @SerializedName("time_offset")
            private Integer timeOffset;
            /**
             * Key mask_config; null when this keyframe has none.
             */
            @SerializedName("mask_config")
            private MaskConfigDTO maskConfig;
            private ScaleDTO scale;
            private PositionDTO position;
            /**
             * 0 when missing; scale and position are null then.
             */
            private float rotation;

            public String getId() {
                return id;
            }

            public Integer getTimeOffset() {
                return timeOffset;
            }

            public MaskConfigDTO getMaskConfig() {
                return maskConfig;
            }

            public ScaleDTO getScale() {
                return scale;
            }

            public PositionDTO getPosition() {
                return position;
            }

            public float getRotation() {
                return rotation;
            }

            /**
             * Mask geometry; also the static config of a mask material.
             */
            public static class MaskConfigDTO implements Serializable {
                /**
                 * Plain doubles, each 0 when missing.
                 */
                private double centerX;
                private double centerY;
                private double feather;
                private double height;
                private double width;
                private double roundCorner;
                private double rotation;
                /**
                 * false when missing.
                 */
                private boolean invert;
                /**
                 * client: the offset of the keyframe holding this config.
                 */
                private Integer timeOffset;

                public double getCenterX() {
                    return centerX;
                }

                public double getCenterY() {
                    return centerY;
                }

                public double getFeather() {
                    return feather;
                }

                public double getHeight() {
                    return height;
                }

                public double getWidth() {
                    return width;
                }

                public double getRoundCorner() {
                    return roundCorner;
                }

                public double getRotation() {
                    return rotation;
                }

                public boolean isInvert() {
                    return invert;
                }

                public Integer getTimeOffset() {
                    return timeOffset;
                }

                /**
                 * No key in the template fills this field; it is null until set.
                 */
                public void setTimeOffset(Integer timeOffset) {
                    this.timeOffset = timeOffset;
                }
            }

            public static class ScaleDTO implements Serializable {
                /**
                 * Only x is read; a y key in the JSON is ignored.
                 */
                private float x;

                public float getX() {
                    return x;
                }
            }

            /**
             * x and y read 0 when missing.
             */
            public static class PositionDTO implements Serializable {
                private float x;
                private float y;

                public float getX() {
                    return x;
                }

                public float getY() {
                    return y;
                }
            }
        }
    }
}
