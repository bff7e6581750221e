package app.adapter;

import com.velvetro.ccframework.renbetor.data.content.SelectableItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The one row model of every list: symptom titles, body areas, categories, first aid, PAM,
 * dosages, profiles, medications and content versions. A row has a title, a numeric id, a header
 * flag, an optional image name, and one attached object (data), which callers also read as
 * payload, info, item, value or firstAid. The searcher keeps its score and keywords here.
 */
public class ListItem {

    private String title;
    private final int id;
    private boolean header;
    /**
     * Defaults to "", so a row built without an image name returns null here only after
     * setImageName(null).
     */
    private String imageName = "";
    /**
     * Shared by getData, getPayload, getInfo, getItem, getValue, getFirstAid and their setters, so
     * setting any one replaces what all the others return.
     */
    private Object data;
    private int score;
    /**
     * getKeywords hands out this live list, so a caller's changes to it change the row.
     */
    private final List<String> keywords = new ArrayList<>();

    public ListItem(String label) {
        // Label-only rows get id 0, the same id that header rows use.
        this(label, 0);
    }

    public ListItem(String title, int id) {
        this.title = title;
        this.id = id;
    }

    public ListItem(String title, int id, boolean isHeader) {
        this(title, id);
        this.header = isHeader;
    }

    /**
     * A null third argument picks this overload over the Object one, because String is more
     * specific, so it sets imageName, not data.
     */
    public ListItem(String title, int id, String imageName) {
        this(title, id);
        this.imageName = imageName;
    }

    public ListItem(String title, int id, Object item) {
        this(title, id);
        this.data = item;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** The title under the name the version and topic lists use. */
    public String getLabel() {
        return title;
    }

    public int getId() {
        return id;
    }

    public boolean isHeader() {
        return header;
    }

    public void setHeader(boolean header) {
        this.header = header;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public Object getPayload() {
        return data;
    }

    public void setPayload(Object payload) {
        this.data = payload;
    }

    public Object getInfo() {
        return data;
    }

    public void setInfo(Object info) {
        this.data = info;
    }

    public Object getItem() {
        return data;
    }

    public void setItem(Object item) {
        this.data = item;
    }

    public Object getValue() {
        return data;
    }

    public void setValue(Object value) {
        this.data = value;
    }

    public Object getFirstAid() {
        return data;
    }

    public void setFirstAid(Object firstAid) {
        this.data = firstAid;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public List<String> getKeywords() {
        return keywords;
    }

    public void addKeyword(String keyword) {
        keywords.add(keyword);
    }

    /**
     * The key of a body-area row: the id of the attached SelectableItem (for example "ba_head").
     * Other rows give their numeric id as text.
     */
    public String getKey() {
        if (data instanceof SelectableItem) {
            return ((SelectableItem) data).getId();
        }
        // Example: a row with id 7 and no SelectableItem gives "7".
        return String.valueOf(id);
    }

    /**
     * The category of a category row: the title of the attached SelectableItem (the "category"
     * text of the category index). Other rows give their title.
     */
    public String getCategory() {
        if (data instanceof SelectableItem) {
            return ((SelectableItem) data).getTitle();
        }
        return title;
    }
}
