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

    public void setKey(String key) {
        this.key = key;
    }

    public void setShowSelChexkbox(boolean showSelChexkbox) {
        this.showSelChexkbox = showSelChexkbox;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public void setShowSeq(boolean showSeq) {
        this.showSeq = showSeq;
    }

    public void setShowGridConfig(boolean showGridConfig) {
        this.showGridConfig = showGridConfig;
    }

    public void setSplitPage(boolean splitPage) {
        this.splitPage = splitPage;
    }

    /** The grid's columns in order. */
    public List<EntryFieldAp> getItems() {
        return items;
    }
}
