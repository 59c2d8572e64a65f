// Stand-in for the host platform's entry grid layout: the grid's settings and its columns.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;

public class EntryAp {

    private String key;
    private boolean showSelChexkbox;
    private boolean multi;
    private boolean showSeq;
    private boolean showGridConfig;
    private boolean splitPage;
    private final List<EntryFieldAp> items = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isShowSelChexkbox() {
        return showSelChexkbox;
    }

    public void setShowSelChexkbox(boolean showSelChexkbox) {
        this.showSelChexkbox = showSelChexkbox;
    }

    public boolean isMulti() {
        return multi;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public boolean isShowSeq() {
        return showSeq;
    }

    public void setShowSeq(boolean showSeq) {
        this.showSeq = showSeq;
    }

    public boolean isShowGridConfig() {
        return showGridConfig;
    }

    public void setShowGridConfig(boolean showGridConfig) {
        this.showGridConfig = showGridConfig;
    }

    public boolean isSplitPage() {
        return splitPage;
    }

    public void setSplitPage(boolean splitPage) {
        this.splitPage = splitPage;
    }

    /** The grid's columns in order. */
    public List<EntryFieldAp> getItems() {
        return items;
    }
}
